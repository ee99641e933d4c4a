/*
 * Collects the details of one agent user in a form and sends them to the server through a
 * presenter. onCreate builds the presenter, hands it the same five option lists the spinners later
 * display, and asks for options in a short language code. It then reads the user being edited and
 * a use-case number from the intent. loadComplete binds the lists to the spinners, shows or locks
 * fields for the use case and fills the form from the user. The save menu action validates the
 * form, copies it back into the user and picks the presenter call from the use case.
 */
package com.elvovik.manage.agency

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.impl.UserManagePresenterImpl
import com.elvovik.manage.agency.interfaces.UserManagePresenter
import com.elvovik.manage.agency.interfaces.UserManageView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.UserOptions

import java.util.Locale

/**
 * Acts as the UserManageView, so the presenter drives the loading indicator and completion through
 * the callbacks below.
 */
class CreateUserActivity : BaseActivity(), UserManageView {

    private lateinit var user: Agent

    private lateinit var presenter: UserManagePresenter

    /**
     * Role options for the role spinner; if any entry has key_value "CLIENT", the client-specific
     * section is shown instead of the agent one.
     */
    private var roleList = arrayListOf<UserOptions>()
    private var titleList = arrayListOf<UserOptions>()
    private var divisionList = arrayListOf<UserOptions>()
    private var recruitedList = arrayListOf<UserOptions>()
    private var clientCompanyList = arrayListOf<UserOptions>()

    /**
     * 1 sends a pending user, 2 adds a user with most fields locked and the description required,
     * 3 modifies a user with the active switch visible.
     */
    private var useCase = 1

    /**
     * Returns false and puts error messages on the title labels when a required field is empty;
     * otherwise copies every input into user and returns true.
     */
    private fun createUserObject(): Boolean {

        var status = true

        //First we clear old error message
        findViewById<TextView>(R.id.userkey_title).error = null
        findViewById<TextView>(R.id.division_code_title).error = null
        findViewById<TextView>(R.id.userdesc_title).error = null

        //Then validate required information
        //User key
        if (findViewById<EditText>(R.id.userkey).text.isEmpty()) {
            findViewById<TextView>(R.id.userkey_title).error = resources.getString(R.string.field_cannot_be_empty)
            status = false
        }

        //User description is required for use case 2
        if (useCase == 2 && findViewById<EditText>(R.id.userdesc).text.isEmpty()) {
            findViewById<TextView>(R.id.userdesc_title).error = resources.getString(R.string.field_cannot_be_empty)
            status = false
        }

        // Returning here leaves user untouched when validation fails, so a partly filled form is
        // never copied into it.
        if (!status)
            return false

        user.USERKEY = findViewById<EditText>(R.id.userkey).text.toString()
        user.USERDESC = findViewById<EditText>(R.id.userdesc).text.toString()
        // A spinner with nothing selected stores an empty string; otherwise the selected option's
        // key_value is stored, not its displayed text.
        user.M_DIVISION_CODE = if (findViewById<Spinner>(R.id.division_code).selectedItem != null) (findViewById<Spinner>(R.id.division_code).selectedItem as UserOptions).key_value else ""
        user.SECURITYKEY = if (findViewById<Spinner>(R.id.role).selectedItem != null) (findViewById<Spinner>(R.id.role).selectedItem as UserOptions).key_value else ""
        user.M_TITLE_KEY = if (findViewById<Spinner>(R.id.user_title).selectedItem != null) (findViewById<Spinner>(R.id.user_title).selectedItem as UserOptions).key_value else ""
        user.USER_EMAIL = findViewById<EditText>(R.id.email).text.toString()
        user.M_RECRUITED_BY = if (findViewById<Spinner>(R.id.recruited_by).selectedItem != null) (findViewById<Spinner>(R.id.recruited_by).selectedItem as UserOptions).key_value else ""
        // The switch is stored as "Y" or "N", the same form fillInForm reads back.
        user.ACTIVE = if (findViewById<Switch>(R.id.active).isChecked) "Y" else "N"
        user.M_CLIENT_COMPANY = if (findViewById<Spinner>(R.id.company).selectedItem != null) (findViewById<Spinner>(R.id.company).selectedItem as UserOptions).key_value else ""

        return status
    }

    /**
     * Each spinner is positioned by finding the user's stored code among the key_values of the
     * list bound to that spinner, so it relies on the adapters set in loadComplete using these
     * same lists in the same order.
     */
    private fun fillInForm() {

        //First, fill in normal EditText
        findViewById<EditText>(R.id.userkey).setText(user.USERKEY)
        findViewById<EditText>(R.id.userdesc).setText(user.USERDESC)
        findViewById<EditText>(R.id.email).setText(user.USER_EMAIL)

        //Then we handle spinner
        findViewById<Spinner>(R.id.division_code).setSelection(divisionList.map { it.key_value }.indexOf(user.M_DIVISION_CODE))
        findViewById<Spinner>(R.id.company).setSelection(clientCompanyList.map { it.key_value }.indexOf(user.M_CLIENT_COMPANY))
        findViewById<Spinner>(R.id.recruited_by).setSelection(recruitedList.map { it.key_value }.indexOf(user.M_RECRUITED_BY))
        findViewById<Spinner>(R.id.role).setSelection(roleList.map { it.key_value }.indexOf(user.SECURITYKEY))
        findViewById<Spinner>(R.id.user_title).setSelection(titleList.map { it.key_value }.indexOf(user.M_TITLE_KEY))

        //Switch
        findViewById<Switch>(R.id.active).isChecked = user.ACTIVE == "Y"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The five lists are passed by reference, so whatever the presenter puts in them is what
        // loadComplete later binds to the spinners.
        presenter = UserManagePresenterImpl(
            PreferenceManager.getDefaultSharedPreferences(applicationContext),
            this,
            roleList,
            titleList,
            divisionList,
            recruitedList,
            clientCompanyList)
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        var language = Locale.getDefault().language
        // A "lang" value saved in preferences overrides the device language.
        language = settings.getString("lang", language)

        //Map the stored language to the option language code, defaulting to "tw"
        var lang = "tw"

        // For example "en" gives "en" and "zh-rCN" gives "cn"; anything else, such as a device
        // language of "zh" with no saved value, keeps "tw".
        when(language) {
            "zh-rCN" -> lang = "cn"
            "en" -> lang = "en"
        }
        presenter.getOptions(lang)

        try {
            // A missing "user" extra yields null, which fails when assigned to this non-null field
            // and lands in the catch, so a new user starts out active.
            user = intent.getParcelableExtra("user")
        } catch (e: Exception) {
            user = Agent(ACTIVE = "Y")
        }

        // With no "usecase" extra the screen behaves as use case 1.
        useCase = intent.getIntExtra("usecase", 1)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.event_detail_menu, menu)
        return true
    }

    private fun disableFieldBaseOnUsecase() {

        // Only prints the CLIENT check and the role options to standard output; the layout choice
        // below repeats the same check.
        println(roleList.filter { it.key_value == "CLIENT" }.isNotEmpty())
        for (options in roleList) {
            println(options)
        }

        // For example, role options with key_values "AGENT" and "CLIENT" show the client section
        // and hide the agent one.
        if (roleList.filter { it.key_value == "CLIENT" }.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.agent_specified).visibility = View.GONE
            findViewById<LinearLayout>(R.id.client_specified).visibility = View.VISIBLE
        }
        else {
            findViewById<LinearLayout>(R.id.agent_specified).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.client_specified).visibility = View.GONE
        }

        // Use cases 1 and 2 hide the active switch and its divider, 2 also disables the key, role,
        // division, title, company and active inputs, and 3 shows the switch; other values change
        // nothing here.
        when(useCase) {
            1 -> {
                findViewById<RelativeLayout>(R.id.active_layout).visibility = View.GONE
                findViewById<View>(R.id.line_switch).visibility = View.GONE
            }
            2 -> {
                findViewById<Spinner>(R.id.role).isEnabled = false
                findViewById<EditText>(R.id.userkey).isEnabled = false
                findViewById<Spinner>(R.id.division_code).isEnabled = false
                findViewById<Spinner>(R.id.user_title).isEnabled = false
                findViewById<Spinner>(R.id.company).isEnabled = false
                findViewById<Switch>(R.id.active).isEnabled = false
                findViewById<RelativeLayout>(R.id.active_layout).visibility = View.GONE
                findViewById<View>(R.id.line_switch).visibility = View.GONE
            }
            3 -> {
                findViewById<RelativeLayout>(R.id.active_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.line_switch).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Save validates first and sends nothing if createUserObject fails; every other item,
     * including the home-as-up button, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_save -> {
                if (createUserObject()) {
                    when(useCase) {
                        // Only use case 1 goes through the pending-user call, while 2 and 3 share
                        // CRUDUserToServer with different actions.
                        1 -> presenter.CRUDPendingUserToServer(user, "add")
                        2 -> presenter.CRUDUserToServer(user, "add")
                        3 -> presenter.CRUDUserToServer(user, "modify")
                        else -> {}
                    }
                }
            }
            else -> finish()
        }
        return true
    }

    /**
     * Restores the form and hides the loader before closing the screen; any exception from the
     * views is ignored, and finish is then skipped.
     */
    override fun CreateUserComplete() {
        try {
            findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.scroll).visibility = View.VISIBLE

            finish()
        } catch (e: Exception) {  }
    }

    override fun EditUserComplete() {

    }

    /**
     * Brings the form back, with what was entered, in place of the loading dots.
     */
    override fun loadFailed() {
        try {
            findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.scroll).visibility = View.VISIBLE
        } catch (e: Exception) {  }
    }

    /**
     * Swaps the form for the loading dots while the presenter works, ignoring any exception from
     * the views.
     */
    override fun startLoading() {
        try {
            findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
            findViewById<NestedScrollView>(R.id.scroll).visibility = View.GONE
        } catch (e: Exception) {  }
    }

    /**
     * The order matters: adapters must be bound before fillInForm, because setSelection positions
     * refer to the items those adapters hold.
     */
    override fun loadComplete() {
        findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.scroll).visibility = View.VISIBLE

        val dataAdapter = ArrayAdapter(this, R.layout.spinner_list_item, roleList)
        findViewById<Spinner>(R.id.role).adapter = dataAdapter

        val dataAdapter2 = ArrayAdapter(this, R.layout.spinner_list_item, titleList)
        findViewById<Spinner>(R.id.user_title).adapter = dataAdapter2

        val dataAdapter3 = ArrayAdapter(this, R.layout.spinner_list_item, divisionList)
        findViewById<Spinner>(R.id.division_code).adapter = dataAdapter3

        val dataAdapter4 = ArrayAdapter(this, R.layout.spinner_list_item, recruitedList)
        findViewById<Spinner>(R.id.recruited_by).adapter = dataAdapter4

        val dataAdapter5 = ArrayAdapter(this, R.layout.spinner_list_item, clientCompanyList)
        findViewById<Spinner>(R.id.company).adapter = dataAdapter5

        // Visibility and locking are applied once the role options are loaded, since the CLIENT
        // check reads them.
        disableFieldBaseOnUsecase()

        fillInForm()
    }
}
