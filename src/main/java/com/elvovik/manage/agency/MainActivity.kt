/*
 * Hosts the main screen: it picks a starting fragment, builds the navigation drawer with a
 * saved-account switcher, and acts as the view for the agent, group, login and logout presenters.
 * onCreate wires the presenters and starts the group and agent list loads; two loading flags track
 * those loads so that, once both report completion, extras from the launching intent open a chat,
 * event, poll, task or schedule. Saved accounts live in a PultusORM store named test.db under
 * filesDir, which switching, adding, deleting and logout all use. onResume starts the location
 * service and binds the web-socket service, onPause unbinds it, and a local broadcast shows or
 * hides an offline snackbar.
 */
package com.elvovik.manage.agency

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.adapter.AccountAdapter
import com.elvovik.manage.agency.adapter.NavBarAdapter
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.backend.LocationService
import com.elvovik.manage.agency.fragment.ChatFragment
import com.elvovik.manage.agency.fragment.NewFileFragment
import com.elvovik.manage.agency.fragment.NewLandingFragment
import com.elvovik.manage.agency.fragment.ProfileFragment
import com.elvovik.manage.agency.fragment.ScheduleFragment
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.AgentPresenterImpl
import com.elvovik.manage.agency.impl.GroupPresenterImpl
import com.elvovik.manage.agency.impl.LoginPresenterImpl
import com.elvovik.manage.agency.impl.LogoutPresenterImpl
import com.elvovik.manage.agency.interfaces.AgentPresenter
import com.elvovik.manage.agency.interfaces.AgentView
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.GroupPresenter
import com.elvovik.manage.agency.interfaces.LoginPresenter
import com.elvovik.manage.agency.interfaces.LoginView
import com.elvovik.manage.agency.interfaces.LogoutPresenter
import com.elvovik.manage.agency.interfaces.LogoutView
import com.elvovik.manage.agency.model.Account
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import com.yuyakaido.android.cardstackview.CardStackView

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.blurry.Blurry

import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition

import org.jetbrains.anko.doAsync

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget

/**
 * Implements several presenter view interfaces at once, so each presenter calls back into this
 * activity; callbacks it does not act on are left as empty bodies.
 */
class MainActivity : BaseActivity(), AgentView, BaseView, LogoutView, LoginView,
    AccountAdapter.callback {
    /**
     * Marks the agent list as in flight so that a group completion arriving first does not run
     * allLoadFinish too early.
     */
    override fun startLoadingAgentList() {
        lock1 = true
    }

    lateinit var agentPresenter: AgentPresenter
    lateinit var groupPresenter: GroupPresenter
    lateinit var loginPresenter: LoginPresenter
    /**
     * Kept so that onDestroy can stop the same location service that onResume started; it stays
     * null until the first onResume.
     */
    var locationService: Intent? = null
    lateinit var logoutPresenter: LogoutPresenter
    /**
     * lock1 tracks the agent load and lock2 the other load; allLoadFinish runs from whichever
     * completion callback finds the other flag already false.
     */
    private var lock1 = false
    private var lock2 = false
    /**
     * Read once in onCreate from the not_is_group extra; allLoadFinish acts only on the values G
     * and D.
     */
    private var notIsGroup: String? = null
    /**
     * Positions passed to NavBarAdapter; loadNavDrawer replaces it with a shorter list for some
     * users, and the shorter list stays for the life of the activity.
     */
    private var navBarList: ArrayList<Int> = arrayListOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)

    /**
     * Closing the drawer first keeps it from staying over the screen while the login runs; the !!
     * calls throw when a stored username, password or company code is null.
     */
    override fun onSwitchAccount(account: Account) {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        val username = account.username!!.trim()
        val password = account.password!!.trim()
        loginPresenter.loginToServer(
            username,
            password,
            account.companyCode!!.trim()
        )
    }

    /**
     * Deletes the saved row whose trimmed company code and username both match, then asks the
     * server to log that account out with false as the last argument. Any exception, including a
     * null field hitting !!, is swallowed, so a failure skips the remaining steps and leaves the
     * drawer open.
     */
    override fun onDeleteAccount(account: Account) {
        try {

            val queryBuilder = PultusORMCondition.Builder()
            PultusORM(
                "test.db",
                applicationContext.filesDir.absolutePath
            ).delete(
                Account(), queryBuilder.eq(
                    "companyCode",
                    account.companyCode!!.trim()
                )
                    .and()
                    .eq(
                        "username",
                        account.username!!.trim()
                    )
                    .build()
            )
            logoutPresenter.logoutToServer(
                account.username,
                account.companyCode,
                false
            )
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } catch (e: Exception) {
        }


    }

    /**
     * The buttons are given null listeners here and wired in onShow, because getButton returns
     * null until the dialog has been shown.
     */
    override fun onAddAccount() {
        val dialog = AlertDialog.Builder(this)
            .setView(R.layout.add_account_layout)
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.confirm), null)
            .setNegativeButton(resources.getString(R.string.cancel), null)
            .create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                positiveButton.setTextColor(resources.getColor(R.color.colorBlue))
                negativeButton.setTextColor(resources.getColor(R.color.colorBlue))
                // The custom listener replaces the default click handling, so the dialog is
                // dismissed by hand before the three trimmed fields are sent to loginToServer.
                positiveButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        loginPresenter.loginToServer(
                            dialog.findViewById<TextView>(R.id.new_ac_account)
                                ?.text.toString().trim(),
                            dialog.findViewById<TextView>(R.id.new_ac_password)
                                ?.text.toString().trim(),
                            dialog.findViewById<TextView>(R.id.new_ac_company_code)
                                ?.text.toString().trim()
                        )
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()

                    }
                })
            }
        })
        dialog.show()

    }

    override fun invalidEmail() {
    }

    override fun invalidPasswor() {
    }

    override fun loadProfileImage() {
    }

    override fun resentPasswordComplete() {
    }

    override fun updatePasswordComplete() {
    }

    override fun updatePasswordError() {
    }

    /**
     * alertDialog is a lateinit field assigned at the end of onCreate, so this and showProgressBar
     * must not be called before onCreate finishes.
     */
    override fun hideProgressBar() {
        alertDialog.dismiss()

    }

    override fun showProgressBar() {
        alertDialog.show()
    }

    /**
     * Closes the progress dialog before the toast so the failure message is not hidden behind a
     * non-cancelable dialog.
     */
    override fun loginFailed() {
        hideProgressBar()
        Toast.makeText(
            this,
            resources.getString(R.string.failed_to_login),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * An empty profile image URL sends the user to SetupActivity and finishes this screen;
     * otherwise restart() is called instead.
     */
    override fun loginSuccess() {
        hideProgressBar()
        if (User.getInstance().profileImageUrl.isEmpty()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
        } else {
            restart()
        }
    }

    /**
     * Glide's memory cache is cleared here on the main thread, while the disk cache is cleared
     * inside doAsync because Glide only allows that call off the main thread.
     */
    override fun logoutSuccess() {
        try {
            GlideApp.get(this).clearMemory()
            doAsync {
                GlideApp.get(applicationContext).clearDiskCache()
            }
            // Removes the saved row for the current user, matched on both trimmed company code and
            // username, so the account no longer shows in the switcher.
            val queryBuilder = PultusORMCondition.Builder()
            PultusORM(
                "test.db",
                applicationContext.filesDir.absolutePath
            ).delete(
                Account(),
                queryBuilder.eq(
                    "companyCode",
                    User.getInstance().companyCode.trim()
                )
                    .and()
                    .eq(
                        "username",
                        User.getInstance().username.trim()
                    )
                    .build()
            )
            // The intent is built before finish(), and the overridden finish() also applies the
            // fade transition to this exit.
            val loginIntent = Intent(this, LoginActivity::class.java)
            finish()
            startActivity(loginIntent)
        } catch (e: Exception) {
        }


    }

    /**
     * Example: if the agent list finishes while lock2 is still true, nothing happens yet; when
     * loadComplete later clears lock2 it sees lock1 false and runs allLoadFinish.
     */
    override fun agentLoadComplete() {
        lock1 = false
        if (!lock2)
            allLoadFinish()
    }

    /**
     * Acts on extras in the launching intent. Chat lookups use not_id against the group TIDs or
     * agent USERKEYs already loaded into User, which is why this waits for both loads.
     */
    private fun allLoadFinish() {
        try {
            // Kept in its own try block so that an exception in the group lookup does not stop the
            // agent lookup or the event, poll, schedule and task checks below.
            if (notIsGroup != null && notIsGroup!! == "G") {
                val group = User.getInstance().groupList.find { group -> group.TID == intent.getStringExtra("not_id") }
                // When no loaded group matches not_id, no chat screen opens.
                if (group != null)
                    startActivity(
                        Intent(
                            this,
                            ChattingActivity::class.java
                        ).putExtra(
                            "isGroupChat",
                            true
                        ).putExtra(
                            "group",
                            group
                        )
                    )
            }
        } catch (e: Exception) {
        }
        try {
            if (notIsGroup != null && notIsGroup!! == "D") {
                val agent = User.getInstance().agentList.find { agent -> agent.USERKEY == intent.getStringExtra("not_id") }
                if (agent != null)
                    startActivity(
                        Intent(
                            this,
                            ChattingActivity::class.java
                        ).putExtra(
                            "isGroupChat",
                            false
                        ).putExtra(
                            "agent",
                            agent
                        )
                    )
            }
            // Checked in a fixed order, so only the first true flag among go_to_event, go_to_poll,
            // go_to_schedule and go_to_task is acted on; all but schedule pass reference_id to
            // FileHelper.
            if (intent.getBooleanExtra("go_to_event", false)) {
                FileHelper.openEvent(this, intent.getStringExtra("reference_id"))
            } else if (intent.getBooleanExtra("go_to_poll", false))
                FileHelper.openPoll(this, intent.getStringExtra("reference_id"))
            else if (intent.getBooleanExtra("go_to_schedule", false))
                // commitAllowingStateLoss lets this run even after state has been saved, where
                // commit() would throw, at the cost of losing the change if the activity is then
                // restored.
                supportFragmentManager.beginTransaction().replace(
                    R.id.inner_layout,
                    ScheduleFragment.newInstance(), "rageComicList"
                ).commitAllowingStateLoss()
            else if (intent.getBooleanExtra("go_to_task", false))
                FileHelper.openTask(this, intent.getStringExtra("reference_id"))
        } catch (e: Exception) {
        }
    }

    /**
     * Mirror of agentLoadComplete for lock2, so allLoadFinish runs on whichever completion arrives
     * last.
     */
    override fun loadComplete() {
        lock2 = false
        if (!lock1)
            allLoadFinish()
    }

    override fun startLoading() {
        lock2 = true
    }

    /**
     * Listens on the local NETWORK_RECEIVE action registered in onCreate; a missing network_on
     * extra counts as false, so it shows the red snackbar.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra(
                    "network_on",
                    false
                )
            ) {
                snackbar.dismiss()
            } else {
                snackbar.view.setBackgroundColor(resources.getColor(R.color.colorRed))
                snackbar.show()
            }
        }
    }

    /**
     * Built in onCreate with LENGTH_INDEFINITE, so once shown it stays until the receiver gets
     * network_on true or onDestroy dismisses it.
     */
    private lateinit var snackbar: Snackbar
    /**
     * The location service is started on every resume, and the web-socket service is bound with
     * BIND_AUTO_CREATE so it is created if it is not already running. Exceptions are swallowed, so
     * a failed start or bind leaves this screen without those services.
     */
    override fun onResume() {
        super.onResume()
        try {
            locationService = Intent(this, LocationService::class.java)
            startService(locationService)
            bindService(
                Intent(
                    applicationContext,
                    AgencyWebSocketService::class.java
                ), mConnection, BIND_AUTO_CREATE
            )

        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Created once and reused by the receiver; its background colour is set only when it is
        // about to be shown for an offline state.
        snackbar = Snackbar.make(
            findViewById<CoordinatorLayout>(R.id.myCoordinatorLayout), resources.getString(R.string.network_is_not_connected),
            Snackbar.LENGTH_INDEFINITE
        )
        // Must be read before the list loads start below, because allLoadFinish reads it when they
        // complete.
        notIsGroup = intent.getStringExtra("not_is_group")
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("NETWORK_RECEIVE"))

        agentPresenter = AgentPresenterImpl(this)
        groupPresenter = GroupPresenterImpl(this)
        // Shares the test.db store under filesDir with the account switcher, delete and logout
        // code, so accounts saved through login appear in the drawer list.
        loginPresenter = LoginPresenterImpl(
            this,
            PreferenceManager.getDefaultSharedPreferences(this),
            PultusORM(
                "test.db",
                applicationContext.filesDir.absolutePath
            )
        )
        logoutPresenter = LogoutPresenterImpl(this, preferences)
        // Both loads start here on every onCreate, and their completion callbacks drive
        // allLoadFinish through lock1 and lock2.
        groupPresenter.getGroupList()
        agentPresenter.getAgentList()

        // isChangeLang opens ProfileFragment; otherwise landIndex picks the start screen, with a
        // missing key defaulting to 1. Example: no stored landIndex gives 1, which is not 0, so
        // ChatFragment is added with the tag chat that onBackPressed looks up.
        if (intent.getBooleanExtra("isChangeLang", false))
            supportFragmentManager.beginTransaction().replace(
                R.id.inner_layout, ProfileFragment.newInstance(),
                "rageComicList"
            ).commitAllowingStateLoss()
        else
            if (preferences.getInt("landIndex", 1) == 0)
                supportFragmentManager.beginTransaction().replace(
                    R.id.inner_layout,
                    NewLandingFragment.newInstance(),
                    "rageComicList"
                ).commitAllowingStateLoss()
            else
                supportFragmentManager.beginTransaction().replace(
                    R.id.inner_layout,
                    ChatFragment.newInstance(), "chat"
                ).commitAllowingStateLoss()

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        // Shows the companyInfo of the current User in the custom toolbar title, since the default
        // title is turned off just above.
        findViewById<TextView>(R.id.toolbar_title).text =
            User.getInstance().companyInfo

        // The toggle links the hamburger icon on the toolbar with the drawer; syncState at the end
        // of onCreate sets the icon to the drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // Pops the whole back stack first so the profile screen replaces a clean stack; the
        // replace is not added to the back stack, so Back does not return to the previous
        // fragment.
        findViewById<CircleImageView>(R.id.profile_image).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                supportFragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                supportFragmentManager.beginTransaction().replace(
                    R.id.inner_layout,
                    ProfileFragment.newInstance()
                ).commit()
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            }
        })
        findViewById<TextView>(R.id.user_name).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                supportFragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                supportFragmentManager.beginTransaction().replace(
                    R.id.inner_layout,
                    ProfileFragment.newInstance()
                ).commit()
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            }
        })
        // onDrawerStateChanged fires on every drag, settle and idle change, so the avatar, nav
        // lists and user name are refreshed each time the drawer moves, not once at open.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
                // An empty URL skips the load and leaves whatever image the view already holds;
                // DiskCacheStrategy.DATA keeps the downloaded source data on disk.
                if (User.getInstance().profileImageUrl != "")
                    GlideApp.with(applicationContext).asBitmap()
                        .load(User.getInstance().profileImageUrl)
                        .placeholder(R.drawable.user_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(object : BitmapImageViewTarget(findViewById(R.id.profile_image)) {
                            override fun setResource(resource: Bitmap?) {
                                findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(
                                    resource
                                )
                                super.setResource(resource)
                            }
                        })
                loadNavDrawer()
                findViewById<TextView>(R.id.user_name).text = User.getInstance().userDesc
            }

            override fun onDrawerSlide(p0: View, p1: Float) {}

            override fun onDrawerOpened(p0: View) {


            }

            override fun onDrawerClosed(p0: View) {

            }
        }
        )
        toggle.syncState()
        // A non-cancelable dialog reused by showProgressBar and hideProgressBar; it must be built
        // here before any presenter can call either method.
        alertDialog = AlertDialog.Builder(this).setCancelable(false).create()
        val dialogView =
            (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.layout_dialog_downloading,
                null
            )
        alertDialog.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.downloading)
            ?.text = "\uD83D\uDD04" + resources.getString(R.string.loading)
        dialogView.findViewById<ProgressBar>(R.id.progress)?.isIndeterminate = true
    }

    /**
     * Rebuilt from onDrawerStateChanged each time, so both adapters and all click listeners are
     * recreated on every drawer state change.
     */
    fun loadNavDrawer() {
        // When the security key matches neither type_sec nor type_admin, entries 4 and 9 are
        // dropped from the list. Example: a key equal to neither gives 0, 1, 2, 3, 5, 6, 7, 8.
        if (User.getInstance().securityKey != User.getInstance().type_sec && User.getInstance().securityKey != User.getInstance().type_admin) {
            navBarList.clear()
            navBarList = arrayListOf(0, 1, 2, 3, 5, 6, 7, 8)
        }
        findViewById<RecyclerView>(R.id.nav_bar_recycler_view).apply {
            adapter = NavBarAdapter(navBarList, this@MainActivity, this@MainActivity.findViewById(R.id.drawer_layout))
            layoutManager = LinearLayoutManager(this@MainActivity)
        }
        findViewById<RecyclerView>(R.id.account_recycler_view).apply {
            // Saved accounts other than the one currently signed in
            adapter = AccountAdapter(
                PultusORM(
                    "test.db",
                    applicationContext.filesDir.absolutePath
                ).find(Account()).map { it as Account }
                    .filter { !(it.username == User.getInstance().username && (it.username != User.getInstance().username || it.companyCode == User.getInstance().companyCode)) },
                this@MainActivity,
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            )
            layoutManager = LinearLayoutManager(this@MainActivity)
        }
        findViewById<ImageView>(R.id.close_nav).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            }
        })
        // Example: when the account adapter reports two items the logout row is hidden; with zero
        // or one it is shown.
        if (findViewById<RecyclerView>(R.id.account_recycler_view).adapter!!.itemCount > 1)
            findViewById<ConstraintLayout>(R.id.logout).visibility = View.GONE
        else
            findViewById<ConstraintLayout>(R.id.logout).visibility = View.VISIBLE
        // Passes true as the last argument, unlike onDeleteAccount, which passes false for another
        // saved account.
        findViewById<ConstraintLayout>(R.id.logout).setOnClickListener {
            logoutPresenter.logoutToServer(
                User.getInstance().username,
                User.getInstance().companyCode,
                true
            )
        }
        // Toggles between the account list and the navigation list, using isShown of the account
        // list to decide which way, and switches the label between cancel and switc_ac.
        findViewById<TextView>(R.id.switch_profile).setOnClickListener {
            if (!findViewById<RecyclerView>(R.id.account_recycler_view).isShown) {
                findViewById<TextView>(R.id.switch_profile).text =
                    resources.getString(R.string.cancel)
                findViewById<RecyclerView>(R.id.account_recycler_view).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.nav_bar_recycler_view).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.switch_profile).text =
                    resources.getString(R.string.switc_ac)
                findViewById<RecyclerView>(R.id.account_recycler_view).visibility = View.GONE
                findViewById<RecyclerView>(R.id.nav_bar_recycler_view).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Checks are ordered: an open add_event or add_poll fragment asks for confirmation before
     * clearing the whole back stack; everything after that depends on a view with id stack being
     * in the current layout.
     */
    override fun onBackPressed() {
        val addEventFragment = supportFragmentManager.findFragmentByTag("add_event")
        val addPollFragment = supportFragmentManager.findFragmentByTag("add_poll")

        if (addEventFragment != null && addEventFragment.isVisible) {
            MaterialStyledDialog.Builder(this)
                .setTitle(resources.getString(R.string.event_cancel_edit_title))
                .setDescription("\n${resources.getString(R.string.cancel_msg)}")
                .setHeaderColor(R.color.colorDarkBlue)
                .setIcon(R.drawable.alert)
                .setPositiveText(resources.getString(R.string.confirm))
                .setNegativeText(resources.getString(R.string.cancel))
                .withDialogAnimation(true)
                .withDivider(true)
                .withDarkerOverlay(true)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        supportFragmentManager.popBackStack(
                            null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                    }
                })
                .show()
        } else if (addPollFragment != null && addPollFragment.isVisible) {
            MaterialStyledDialog.Builder(this)
                .setTitle(resources.getString(R.string.poll_cancel_edit_title))
                .setDescription("\n${resources.getString(R.string.cancel_msg)}")
                .setHeaderColor(R.color.colorDarkBlue)
                .setIcon(R.drawable.alert)
                .setPositiveText(resources.getString(R.string.confirm))
                .setNegativeText(resources.getString(R.string.cancel))
                .withDialogAnimation(true)
                .withDivider(true)
                .withDarkerOverlay(true)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        supportFragmentManager.popBackStack(
                            null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                    }
                })
                .show()
        } else if (findViewById<View>(R.id.stack) != null) {
            // While the card stack is on screen, Back only calls cancel() on the visible chat
            // fragment, and nothing else happens.
            if (findViewById<CardStackView>(R.id.stack).isShown) {
                if (supportFragmentManager.findFragmentByTag("chat") != null && supportFragmentManager.findFragmentByTag(
                        "chat"
                    )!!.isVisible
                ) {
                    (supportFragmentManager.findFragmentByTag("chat") as ChatFragment).cancel()
                }
            } else if (findViewById<View>(R.id.new_layout) != null && findViewById<View>(R.id.new_layout).isShown) {
                if (supportFragmentManager.findFragmentByTag("newfile") != null && supportFragmentManager.findFragmentByTag(
                        "newfile"
                    )!!.isVisible
                ) {
                    (supportFragmentManager.findFragmentByTag("newfile") as NewFileFragment).cancel()
                }
            } else if (findViewById<View>(R.id.picker) != null && findViewById<View>(R.id.picker).isShown) {
                (findViewById<View>(R.id.picker) as FrameLayout).visibility = View.GONE
            } else if (findViewById<View>(R.id.speech_to_text_frame) != null && findViewById<View>(R.id.speech_to_text_frame).isShown) {
                (findViewById<View>(R.id.speech_to_text_frame) as FrameLayout).visibility = View.GONE
            } else if (findViewById<View>(R.id.qrcode_frame) != null && findViewById<View>(R.id.qrcode_frame).isShown) {
                (findViewById<View>(R.id.qrcode_frame) as FrameLayout).visibility = View.GONE
                Blurry.delete(findViewById<ViewGroup>(R.id.root))
            } else {
                val subMemberBottomSheet =
                    findViewById<ConstraintLayout>(R.id.sub_member_bottom_sheet)
                val rankBottomSheet =
                    findViewById<ConstraintLayout>(R.id.rank_bottom_sheet)
                // BottomSheetBehavior.from throws when a sheet is absent from the layout or has no
                // bottom sheet behavior, so the catch path handles only the drawer and the default
                // back action.
                try {
                    val subMemberBottomSheetBehavior =
                        BottomSheetBehavior.from(subMemberBottomSheet)
                    val rankBottomSheetBehavior =
                        BottomSheetBehavior.from(rankBottomSheet)
                    // Priority is: open drawer, then an expanded sub-member sheet, then an
                    // expanded rank sheet, and only then the default back action.
                    if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
                            Gravity.START
                        )
                    ) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                            Gravity.START
                        )
                    } else if ((subMemberBottomSheetBehavior != null) && (subMemberBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)) {
                        subMemberBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else if ((rankBottomSheetBehavior != null) && (rankBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)) {
                        rankBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        super.onBackPressed()
                    }
                } catch (e: Exception) {
                    if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
                            Gravity.START
                        )
                    ) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                            Gravity.START
                        )
                    } else {
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Applies the fade transition to every exit through finish(), including the logout and setup
     * paths.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Clearing first keeps repeated calls from adding the main menu items twice.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Pairs with the bind in onResume, so the web-socket service is bound only while this activity
     * is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    /**
     * stopService uses the intent from onResume; the receiver registered in onCreate is removed
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        snackbar.dismiss()
        stopService(locationService)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * mConnection and intentService are shared by every MainActivity instance, so the bound
     * service handle can be reached as MainActivity.intentService.
     */
    companion object {

        var intentService: AgencyWebSocketService? = null

        val mConnection = object : ServiceConnection {

            override fun onServiceConnected(
                name: ComponentName,
                service: IBinder
            ) {
                // The cast throws ClassCastException if the bound service returns a different
                // binder type.
                val binder = service as AgencyWebSocketService.WebSocketsBinder
                intentService = binder.service
            }

            // Android calls this only when the service process is lost, not on unbindService, so
            // intentService keeps its last value after onPause.
            override fun onServiceDisconnected(name: ComponentName) {
                intentService = null
            }
        }
    }

    /**
     * Assigned at the end of onCreate; calling showProgressBar or hideProgressBar before then
     * throws because the field is still uninitialized.
     */
    private lateinit var alertDialog: AlertDialog

    /**
     * Declares a single cancel hook; onBackPressed calls cancel() on ChatFragment and
     * NewFileFragment through their own types rather than through this interface.
     */
    interface callback {
        fun cancel()
    }
}
