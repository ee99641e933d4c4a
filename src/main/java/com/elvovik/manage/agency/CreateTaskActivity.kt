/*
 * Builds the screen for creating or editing a task. onCreate calls setup, which wires the member
 * grid, the contact picker and the date and time dialogs, and then tries to read a Task from the
 * intent: success switches to edit mode and fills the form, and failure starts a blank Task.
 * Members are held in the companion's selectedPeople list, which the adapter displays, onResume
 * refreshes and onDestroy clears unless the screen is only being recreated. Saving validates the
 * form, copies its fields into currentTask and sends the task to the presenter once, again only
 * after a failed save. startLoading and loadComplete swap the progress bar and the form.
 */
package com.elvovik.manage.agency

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.elvovik.manage.agency.adapter.ContactPersonAdapter
import com.elvovik.manage.agency.impl.TaskPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TaskPresenter
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.Task

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_add_task.*

class CreateTaskActivity : BaseActivity(), BaseView {
    override fun onResume() {
        super.onResume()
        try {
            // The member count and grid are refreshed here so they match selectedPeople when this
            // screen returns from ContactActivity; any exception is ignored.
            no_of_grp.text = selectedPeople.size.toString()
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    override fun loadComplete() {
        try {
            progress_bar.visibility = View.GONE
            scroll.visibility = View.VISIBLE
        } catch (e:Exception) {}
    }

    override fun loadFailed() {
        interrupt = false
        loadComplete()
    }

    override fun startLoading() {
        try {
            progress_bar.visibility = View.VISIBLE
            scroll.visibility = View.GONE
        } catch (e:Exception) {}
    }

    private lateinit var adapter: ContactPersonAdapter
    // Set once a save request has been sent and cleared by a failed save, so the task is not
    // submitted twice
    private var interrupt: Boolean = false
    // Assigned in onCreate, either from the intent or as a new Task, before any picker or save
    // callback can touch it.
    private lateinit var currentTask: Task
    private lateinit var presenter: TaskPresenter
    // Decides whether saving sends "modify" or "add".
    private var isEdit: Boolean = false

    // Both error labels are cleared first so old errors disappear. Every check runs before
    // returning, so each empty field shows its error at once. On failure currentTask is left
    // untouched. m_TASK_MOMENT is built from the date and time labels the form shows.
    private fun createTaskObject(): Boolean {
        var isValid = true
        task_name_title.error = null
        date_title.error = null

        if (task_name.text.isEmpty()) {
            task_name_title.error = resources.getString(R.string.field_cannot_be_empty)
            isValid = false
        }
        // A label still showing its placeholder string means that the date or time has not been
        // picked yet.
        if (start_date.text == resources.getString(R.string.complete_date) || start_time.text == resources.getString(R.string.complete_time)) {
            date_title.error = resources.getString(R.string.field_cannot_be_empty)
            isValid = false
        }
        if (!isValid) return isValid

        currentTask.m_TASK_TITLE = task_name.text.toString()
        currentTask.m_TASK_DESC = task_desc.text.toString()
        currentTask.m_TASK_MOMENT = start_date.text.toString() + " " + start_time.text.toString() + ":00.0"
        currentTask.memberList = selectedPeople

        return true
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_task)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setup()

        try {
            // With no "task" extra, the null result fails Kotlin's non-null check on assignment,
            // so the catch branch runs and isEdit stays false.
            currentTask = intent.getParcelableExtra<Task>("task")
            isEdit = true
            fillInForm()
        } catch (e:Exception) {
            currentTask = Task()
        }
    }

    private fun fillInForm() {
        task_name.setText(currentTask.m_TASK_TITLE)
        task_desc.setText(currentTask.m_TASK_DESC)
        // For a moment shaped like yyyy-MM-dd HH:mm:00.0, which is the shape the time picker
        // builds, characters 0–9 are the date and 11–15 are HH:mm.
        start_date.text = currentTask.m_TASK_MOMENT!!.substring(0,10)
        start_time.text = currentTask.m_TASK_MOMENT!!.substring(11,16)
        // Members are copied into the shared list because the adapter was built over
        // selectedPeople.
        selectedPeople.clear()
        currentTask.memberList.forEach { selectedPeople.add(it) }
        adapter.notifyDataSetChanged()
    }
    private fun setup() {
        presenter = TaskPresenterImpl(this)
        // The adapter reads selectedPeople directly, so any change to that list needs
        // notifyDataSetChanged.
        adapter = ContactPersonAdapter(selectedPeople, this, true, false, null, false,false)
        val layoutManager = GridLayoutManager(this, 3)
        group_member_recycler_view.adapter = adapter
        group_member_recycler_view.layoutManager = layoutManager
        group_line.setOnClickListener {
            val intent = Intent(this, ContactActivity::class.java)
            intent.putExtra("showSelf", false)
            intent.putExtra("isMultiple", true)
            intent.putExtra("isSelectAdmin",false)
            intent.putExtra("isTask", true)
            startActivity(intent)
        }
        var c = Calendar.getInstance()
        // The dialog opens at the current hour and minute in 24-hour mode. Single digits are
        // zero-padded, so hour 9 and minute 5 give "09:05".
        var timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, minute ->

            val hh = if (hour < 10) "0" + hour.toString()
            else hour.toString()
            val mm = if (minute < 10) "0" + minute.toString()
            else minute.toString()

            start_time.text = "" + hh + ":" + mm

            // The moment is rebuilt from whatever the date label shows; saving rebuilds it from
            // both labels again.
            currentTask.m_TASK_MOMENT = start_date.text.toString() + " " + start_time.text.toString() + ":00.0"
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true)

        // DatePicker months are zero-based, hence m+1: month index 0 with day 7 gives "01" and
        // "07". Setting a date then opens the time dialog.
        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, y, m, d ->
            val mm = m+1
            val mStr = if (mm < 10) "0" + mm.toString()
            else mm.toString()
            val dStr = if (d < 10) "0" + d.toString()
            else d.toString()

            start_date.text = "" + y + '-' + mStr + '-' + dStr
            timePickerDialog.show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        val datePicker = datePickerDialog.datePicker
        // Setting minDate one second before now prevents picking a past day.
        datePicker.minDate = System.currentTimeMillis() - 1000

        top_left.setOnClickListener{
            datePickerDialog.show()
        }
        top_right.setOnClickListener{
            timePickerDialog.show()
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion, and emptied in onDestroy unless the
         * screen is being recreated.
         */
        var selectedPeople: ArrayList<Agent> = arrayListOf()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.event_detail_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than save, including the home/up button, goes back.
        when (item.itemId) {
            R.id.action_save -> {
                // interrupt is reset only when the save fails, so after the first valid save,
                // later taps do nothing.
                if (createTaskObject() && !interrupt) {
                    interrupt = true
                    if (!isEdit) presenter.CRUDTaskToServer(currentTask, "add")
                    else presenter.CRUDTaskToServer(currentTask, "modify")
                }
                return true
            }
            else -> onBackPressed()
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared list is emptied so the next screen that uses it starts with no members; a
        // screen recreated after a configuration change keeps them.
        if (!isChangingConfigurations) selectedPeople.clear()
    }
}
