/*
 * Shows one task's details and lets the user accept it, withdraw from it, mark it complete, or, as
 * its creator, delete or edit it. The task arrives as a Parcelable intent extra and is kept in
 * currentTask, which every button handler changes before sending it through the presenter.
 * Attendees are held in four shared companion lists, each shown by its own AttendeeAdapter in a
 * three-column grid. loadComplete redraws those grids and their empty labels. onDestroy empties
 * the lists so a later screen starts blank.
 */
package com.elvovik.manage.agency

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.adapter.AttendeeAdapter
import com.elvovik.manage.agency.impl.TaskPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TaskPresenter
import com.elvovik.manage.agency.model.Attendee
import com.elvovik.manage.agency.model.Task
import com.elvovik.manage.agency.model.User

class TaskDetailActivity : BaseActivity(), BaseView {
    /**
     * The lists live on the companion, so they outlast any one activity instance and are shared
     * with anything else that reads them; each adapter is built directly on one of them, so
     * filling a list changes what its grid shows once it is notified.
     */
    companion object {
        val joinedList = ArrayList<Attendee>()
        val pendingList = ArrayList<Attendee>()
        val rejectedList = ArrayList<Attendee>()
        val completeList = ArrayList<Attendee>()
    }

    /**
     * Request code passed to startActivityForResult when opening the edit screen, and matched
     * again in onActivityResult.
     */
    val EDIT_CODE = 1

    /**
     * Adapter-to-list pairing: joinedAdapter shows joinedList, completeAdapter completeList,
     * pendingAdapter pendingList and rejectedAdapter rejectedList, in recycler views 1, 0, 2 and 3.
     */
    private lateinit var joinedAdapter: AttendeeAdapter
    private lateinit var completeAdapter: AttendeeAdapter
    private lateinit var pendingAdapter: AttendeeAdapter
    private lateinit var rejectedAdapter: AttendeeAdapter
    private lateinit var currentTask: Task
    private lateinit var presenter: TaskPresenter

    /**
     * Order matters here: currentTask and presenter must be assigned before setUp, because setUp
     * reads the task flags and its click handlers call the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        try {
            // If the extra is missing or the cast fails, an empty Task is used, so later code
            // always has a non-null currentTask to read.
            currentTask = intent.getParcelableExtra("task") as Task
        } catch (ex: Exception) {
            currentTask = Task()
        }
        getSupportActionBar()?.setDisplayShowTitleEnabled(false)
        getSupportActionBar()?.setDisplayShowCustomEnabled(false)
        getSupportActionBar()!!.setHomeButtonEnabled(true)
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        presenter = TaskPresenterImpl(this)
        setUp()
    }

    /**
     * Fields are bound here rather than in onCreate, so values changed by onActivityResult, which
     * Android runs before onResume, are shown on return from the edit screen. The member fetch
     * also repeats on every resume.
     */
    override fun onResume() {
        super.onResume()
        try {
            val title = findViewById<TextView>(R.id.task_title)
            title.text = currentTask.m_TASK_TITLE
            val date = findViewById<TextView>(R.id.date)
            // Shows only the first 16 characters of the stored moment string. Any exception in
            // this block is caught and ignored, so a failing step stops the steps after it without
            // a message.
            date.text = currentTask.m_TASK_MOMENT!!.substring(0, 16)
            val description = findViewById<TextView>(R.id.description)
            description.text = currentTask.m_TASK_DESC
            presenter.getTaskMemberList(currentTask.TID)
        } catch (e: Exception) {

        }
    }

    /**
     * Binds the adapters, sets the initial look of the action buttons from the task's flags, and
     * wires all click listeners. It runs once per activity instance.
     */
    private fun setUp() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels
        val header = findViewById<RelativeLayout>(R.id.header)
        // The header is made 70% as tall as the screen is wide; for example, a 1080-pixel-wide
        // display gives 1080 * 0.7 = 756 pixels.
        header.layoutParams.height = (widthPixels * 0.7).toInt()
        completeAdapter = AttendeeAdapter(completeList, this, false)
        findViewById<RecyclerView>(R.id.attendees_recycler_view0).setAdapter(completeAdapter)
        findViewById<RecyclerView>(R.id.attendees_recycler_view0).setLayoutManager(GridLayoutManager(this, 3))
        joinedAdapter = AttendeeAdapter(joinedList, this, false)
        findViewById<RecyclerView>(R.id.attendees_recycler_view1).setAdapter(joinedAdapter)
        findViewById<RecyclerView>(R.id.attendees_recycler_view1).setLayoutManager(GridLayoutManager(this, 3))
        pendingAdapter = AttendeeAdapter(pendingList, this, false)
        findViewById<RecyclerView>(R.id.attendees_recycler_view2).setAdapter(pendingAdapter)
        findViewById<RecyclerView>(R.id.attendees_recycler_view2).setLayoutManager(GridLayoutManager(this, 3))
        rejectedAdapter = AttendeeAdapter(rejectedList, this, false)
        findViewById<RecyclerView>(R.id.attendees_recycler_view3).setAdapter(rejectedAdapter)
        findViewById<RecyclerView>(R.id.attendees_recycler_view3).setLayoutManager(GridLayoutManager(this, 3))
        // A join flag of "Y" turns the attend button green, greys out reject and shows the
        // complete button. Any other value, null included, greys attend and hides complete. The
        // reject button keeps its default tint in that case.
        if(currentTask.m_TASK_JOIN_FLAG == "Y") {
            // getColorStateList(id, theme) exists only from API 23 (M), so older devices use the
            // deprecated one-argument form. The same split recurs in the click handlers below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.navGreen, null))
                findViewById<TextView>(R.id.reject_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel, null))
            } else {
                findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.navGreen))
                findViewById<TextView>(R.id.reject_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel))
            }
            findViewById<Button>(R.id.complete_btn).setVisibility(View.VISIBLE)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel, null))
            } else {
                findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel))
            }
            findViewById<Button>(R.id.complete_btn).setVisibility(View.GONE)
        }
        // Only the exact string "Y" counts as completed. Any other value shows the plain
        // "complete" style.
        if(currentTask.m_TASK_COMPLETE_FLAG == "Y") {
            findViewById<Button>(R.id.complete_btn).setBackground(resources.getDrawable(R.drawable.rounded_purple_grad_background, null))
            findViewById<Button>(R.id.complete_btn).setText(resources.getString(R.string.completed).toUpperCase())
        } else {
            findViewById<Button>(R.id.complete_btn).setBackground(resources.getDrawable(R.drawable.rounded_background, null))
            findViewById<Button>(R.id.complete_btn).setText(resources.getString(R.string.complete).toUpperCase())
        }
        // Accepting goes through a confirmation dialog. Nothing changes until the positive button
        // is pressed, and cancelling leaves the task and the buttons as they were.
        findViewById<TextView>(R.id.attend_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                MaterialStyledDialog.Builder(this@TaskDetailActivity)
                        .setTitle(resources.getString(R.string.confirm_to_accept_task))
                        .setDescription("\n" + resources.getString(R.string.accept_msg))
                        .setHeaderColor(R.color.colorDarkBlue)
                        .setIcon(R.drawable.alert)
                        .setPositiveText(resources.getString(R.string.confirm))
                        .setNegativeText(resources.getString(R.string.cancel))
                        .withDialogAnimation(true)
                        .withDivider(true)
                        .withDarkerOverlay(true)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            // The UI is updated and the join flag set to "Y" before the whole task
                            // is submitted, so the screen shows the accepted state without waiting
                            // for the presenter.
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.navGreen, null))
                                    findViewById<TextView>(R.id.reject_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel, null))
                                } else {
                                    findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.navGreen))
                                    findViewById<TextView>(R.id.reject_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel))
                                }
                                findViewById<Button>(R.id.complete_btn).setVisibility(View.VISIBLE)
                                currentTask.m_TASK_JOIN_FLAG = "Y"
                                presenter.submitTaskToServer(currentTask)

                            }
                        }).show()
            }
        })

        findViewById<TextView>(R.id.reject_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Once joined, the user cannot withdraw, and gets a toast instead of a dialog.
                // Withdrawal is offered only while the join flag is anything other than "Y".
                if(currentTask.m_TASK_JOIN_FLAG == "Y"){
                    Toast.makeText(this@TaskDetailActivity, resources.getString(R.string.you_cannot_withdraw_from_task),Toast.LENGTH_LONG).show()
                } else {


                    MaterialStyledDialog.Builder(this@TaskDetailActivity)
                            .setTitle(resources.getString(R.string.confirm_to_remove_task))
                            .setDescription("\n" + resources.getString(R.string.accept_msg))
                            .setHeaderColor(R.color.colorDarkBlue)
                            .setIcon(R.drawable.alert)
                            .setPositiveText(resources.getString(R.string.confirm))
                            .setNegativeText(resources.getString(R.string.cancel))
                            .withDialogAnimation(true)
                            .withDivider(true)
                            .withDarkerOverlay(true)
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                // On confirmation, reject turns red, attend is greyed, the
                                // complete button is hidden and the join flag becomes "N" before
                                // the task is submitted.
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel, null))
                                        findViewById<TextView>(R.id.reject_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorRed, null))
                                    } else {
                                        findViewById<TextView>(R.id.attend_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorCancel))
                                        findViewById<TextView>(R.id.reject_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorRed))
                                    }
                                    findViewById<Button>(R.id.complete_btn).setVisibility(View.GONE)
                                    currentTask.m_TASK_JOIN_FLAG = "N"
                                    presenter.submitTaskToServer(currentTask)

                                }
                            }).show()
                }
            }
        })

        findViewById<Button>(R.id.complete_btn).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // Completion is offered only when joined is "Y" and complete is exactly "N". Any
                // other combination, including a null complete flag, makes this button do nothing.
                if(currentTask.m_TASK_JOIN_FLAG == "Y" && currentTask.m_TASK_COMPLETE_FLAG == "N") {
                    MaterialStyledDialog.Builder(this@TaskDetailActivity)
                            .setTitle(resources.getString(R.string.confirm_to_complete_task))
                            .setDescription("\n" + resources.getString(R.string.accept_msg))
                            .setHeaderColor(R.color.colorDarkBlue)
                            .setIcon(R.drawable.alert)
                            .setPositiveText(resources.getString(R.string.confirm))
                            .setNegativeText(resources.getString(R.string.cancel))
                            .withDialogAnimation(true)
                            .withDivider(true)
                            .withDarkerOverlay(true)
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // Setting the flag here also blocks a second completion,
                                    // because the check above then fails.
                                    currentTask.m_TASK_COMPLETE_FLAG = "Y"
                                    findViewById<Button>(R.id.complete_btn).setBackground(resources.getDrawable(R.drawable.rounded_purple_grad_background, null))
                                    findViewById<Button>(R.id.complete_btn).setText(resources.getString(R.string.completed).toUpperCase())
                                    presenter.submitTaskToServer(currentTask)

                                }
                            }).show()
                }
            }
        })

        // Delete entry in the creator's overflow panel. The panel is hidden first, then deletion
        // needs a confirmation before the presenter is asked to delete the task.
        findViewById<LinearLayout>(R.id.stat_1_layout).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                findViewById<FrameLayout>(R.id.more_frame).setVisibility(View.GONE)
                MaterialStyledDialog.Builder(this@TaskDetailActivity)
                        .setTitle(resources.getString(R.string.remove_task))
                        .setHeaderColor(R.color.colorDarkBlue)
                        .setIcon(R.drawable.alert)
                        .setPositiveText(resources.getString(R.string.confirm))
                        .setNegativeText(resources.getString(R.string.cancel))
                        .withDialogAnimation(true)
                        .withDivider(true)
                        .withDarkerOverlay(true)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                presenter.CRUDTaskToServer(currentTask, "delete")

                            }
                        }).show()
            }
        })
        // Edit entry: it rebuilds currentTask.memberList from the attendees and opens
        // CreateTaskActivity for a result.
        findViewById<LinearLayout>(R.id.stat_2_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<FrameLayout>(R.id.more_frame).setVisibility(View.GONE)
                // Rebuild the member list from all attendees except the current user
                currentTask.memberList.clear()
                // The joined, pending and rejected lists are scanned in that order; completeList
                // is not included. Each attendee other than the current user is matched by agent
                // key against User.getInstance().agentList, and every matching agent entry is added.
                // For example, joined [me, A] and pending [B] give memberList [A, B], and a key
                // with no match in agentList adds nothing.
                for(attendee in joinedList){
                    if(attendee.m_AGENT_KEY != User.getInstance().username){
                        for(agent in User.getInstance().agentList){
                            if(attendee.m_AGENT_KEY == agent.USERKEY) {
                                currentTask.memberList.add(agent)
                            }
                        }
                    }
                }
                for(attendee in pendingList){
                    if(attendee.m_AGENT_KEY != User.getInstance().username){
                        for(agent in User.getInstance().agentList){
                            if(attendee.m_AGENT_KEY == agent.USERKEY) {
                                currentTask.memberList.add(agent)
                            }
                        }
                    }
                }
                for(attendee in rejectedList){
                    if(attendee.m_AGENT_KEY != User.getInstance().username){
                        for(agent in User.getInstance().agentList){
                            if(attendee.m_AGENT_KEY == agent.USERKEY) {
                                currentTask.memberList.add(agent)
                            }
                        }
                    }
                }

                // The task is placed in the intent after memberList is rebuilt, so the edit screen
                // receives the current attendees.
                val intent = Intent(this@TaskDetailActivity, CreateTaskActivity::class.java)
                intent.putExtra("task", currentTask)
                startActivityForResult(intent, EDIT_CODE)
            }
        })
    }

    /**
     * Only the task's creator gets the overflow menu. Everyone else gets no extra items, so the
     * delete and edit panel can be opened only by the creator.
     */
    override public fun onCreateOptionsMenu(menu: Menu): Boolean {
        if(currentTask.m_CREATE_USER == User.getInstance().username) {
            getMenuInflater().inflate(R.menu.admin_more_menu, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }


    /**
     * The more action toggles the overflow panel. Every other item, including the toolbar's
     * up/home button, finishes the activity. The method always reports the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_more -> {
                if (findViewById<FrameLayout>(R.id.more_frame).isShown()) {
                    findViewById<FrameLayout>(R.id.more_frame).setVisibility(View.GONE)
                } else {
                    findViewById<FrameLayout>(R.id.more_frame).setVisibility(View.VISIBLE)
                }
            }
            else -> finish()
        }
        return true
    }

    /**
     * Only a RESULT_OK reply carrying a task copies back title, description and moment. Other
     * fields, such as the member list or flags, are kept from the existing task, and a cancelled
     * or empty result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == EDIT_CODE) {
            if (resultCode == RESULT_OK) {
                var temp : Task? = null
                if(data != null) temp = data.getParcelableExtra("task")
                if(temp != null) {
                    currentTask.m_TASK_TITLE = temp.m_TASK_TITLE
                    currentTask.m_TASK_DESC = temp.m_TASK_DESC
                    currentTask.m_TASK_MOMENT = temp.m_TASK_MOMENT
                }
            }
        }
    }

    /**
     * Presenter callback: each grid's empty label is shown when its adapter's filtered list is
     * empty and hidden otherwise. Then all four adapters are notified, so the grids reflect
     * whatever is now in the shared lists.
     */
    override fun loadComplete() {
        if(completeAdapter.listFiltered.size > 0){
            findViewById<TextView>(R.id.empty_0).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.empty_0).setVisibility(View.VISIBLE)
        }
        if(joinedAdapter.listFiltered.size > 0){
            findViewById<TextView>(R.id.empty_1).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.empty_1).setVisibility(View.VISIBLE)
        }
        if(pendingAdapter.listFiltered.size > 0){
            findViewById<TextView>(R.id.empty_2).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.empty_2).setVisibility(View.VISIBLE)
        }
        if(rejectedAdapter.listFiltered.size > 0){
            findViewById<TextView>(R.id.empty_3).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.empty_3).setVisibility(View.VISIBLE)
        }
        completeAdapter.notifyDataSetChanged()
        joinedAdapter.notifyDataSetChanged()
        pendingAdapter.notifyDataSetChanged()
        rejectedAdapter.notifyDataSetChanged()
    }

    /**
     * Clearing the shared lists stops attendees of this task from appearing when the screen next
     * opens for another task, since the companion lists outlive the instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        completeList.clear()
        joinedList.clear()
        pendingList.clear()
        rejectedList.clear()
    }

    /**
     * Loading callback from BaseView. It does nothing on this screen.
     */
    override fun startLoading() {

    }


}
