/*
 * Drives the task screens end to end under Robolectric, signed in as different seeded users: the
 * own and pending lists with their counter, the completed-task switch, creating, editing and
 * deleting a task, answering one, and what each screen shows when a server call fails. Each test
 * signs in and opens Task from the drawer, then acts on whatever activity Host.current holds.
 * Wherever a screen fills itself later, the test waits with waitFor or Host.until before it
 * asserts. A server call is made to fail by adding its name to agencyserver.Server.failing, and
 * that collection is cleared before a test expects the same call to succeed.
 */
package com.elvovik.manage.agency.task

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.CreateTaskActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.TaskDetailActivity
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

class TaskJobsTest : AppTest() {
    /** Signs [user] in and opens the task screen from the drawer. */
    private fun openTasks(user: String, password: String) {
        openDrawerItem(signIn(user, password), "Task")
    }

    /**
     * Reads a TextView of the current activity as a plain string; the !! throws if no activity is
     * current.
     */
    private fun text(id: Int) = Host.current!!.findViewById<TextView>(id).text.toString()

    @Test
    fun taskListShowsMyTasksAndPendingCount() {
        openTasks("amy", "amy123")
        assertTrue(waitFor("Prepare client proposal"))
        // Monthly report still waits on Amy's answer, so it stays out of her own list, and the
        // counter counts it as her one pending task.
        assertFalse("Monthly report" in listTexts(R.id.task_recycler_view))
        assertEquals("1", text(R.id.counter))

        tap("Pending Tasks")
        assertTrue(waitFor("Monthly report"))
        // Rows starting with "20" are dropped, so only task names are compared, not the dated rows
        // beside them.
        assertEquals(listOf("Monthly report"), listTexts(R.id.pending_recycler_view).filter { !it.startsWith("20") })
    }

    @Test
    fun completedTasksAreHiddenUntilShown() {
        openTasks("dora", "dora123")
        // The empty placeholder going away shows that the list has loaded, so the check below
        // cannot pass just because nothing is on screen yet.
        assertTrue(Host.until { Host.current!!.findViewById<View>(R.id.empty_layout).visibility == View.GONE })
        assertFalse("Monthly report" in screenTexts())
        // Completed tasks are listed only once this switch is turned on.
        Host.current!!.findViewById<Switch>(R.id.show_switch).performClick()
        assertTrue(waitFor("Monthly report"))
    }

    @Test
    fun createTaskWithMemberAndDueTime() {
        openTasks("admin", "admin123")
        assertTrue(waitFor("Monthly report"))
        menu(R.id.action_add_item)
        assertTrue(Host.current is CreateTaskActivity)

        Host.current!!.findViewById<EditText>(R.id.task_name).setText("Quarterly review")
        Host.current!!.findViewById<EditText>(R.id.task_desc).setText("Review the quarter")
        // Picking members goes through ContactActivity; pressing back brings the choice back to
        // the form, where no_of_grp counts it.
        Host.current!!.findViewById<View>(R.id.group_line).performClick()
        Host.run(500)
        assertTrue(Host.current is ContactActivity)
        tap("Ben Wong")
        Host.current!!.onBackPressed()
        Host.run(500)
        assertEquals("1", text(R.id.no_of_grp))
        assertTrue("Ben Wong" in listTexts(R.id.group_member_recycler_view))

        // A date three days ahead keeps the due time in the future whatever day the test runs.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }
        Host.current!!.findViewById<View>(R.id.top_left).performClick()
        // Calendar.MONTH counts from 0, so January arrives at pickDate as 0 + 1 = 1.
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))
        pickTime(9, 5)
        // Hours and minutes are zero-padded, so 9 and 5 show as 09:05.
        assertEquals("09:05", text(R.id.start_time))
        menu(R.id.action_save)

        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Quarterly review"))
        tap("Quarterly review")
        assertTrue(Host.current is TaskDetailActivity)
        assertTrue(Host.until { "Ben Wong" in listTexts(R.id.attendees_recycler_view2) })
        // %tF prints the Calendar as year-month-day joined by hyphens, matching how the detail
        // screen writes the due date before the time.
        assertEquals(String.format("%tF 09:05", day), text(R.id.date))
    }

    @Test
    fun dueTimeIsTheShownDateAndTimeWhateverTheOrderPicked() {
        openTasks("admin", "admin123")
        menu(R.id.action_add_item)
        Host.current!!.findViewById<EditText>(R.id.task_name).setText("Call the insurer")
        // the time first, then the date, whose time picker is cancelled
        Host.current!!.findViewById<View>(R.id.top_right).performClick()
        pickTime(16, 30)
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        Host.current!!.findViewById<View>(R.id.top_left).performClick()
        // Picking the date opens a time picker of its own, which is taken from ShadowDialog and
        // cancelled just below.
        pickDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.run(300)
        // Cancelling that picker must leave the 16:30 chosen earlier, so the saved due time
        // combines the new date with the earlier time.
        menu(R.id.action_save)

        assertTrue(Host.until { Host.current is MainActivity })
        tap("Call the insurer")
        assertTrue(Host.current is TaskDetailActivity)
        assertEquals(String.format("%tF 16:30", day), text(R.id.date))
    }

    @Test
    fun pickedMembersStayWhenTheScreenTurns() {
        openTasks("admin", "admin123")
        menu(R.id.action_add_item)
        Host.current!!.findViewById<View>(R.id.group_line).performClick()
        Host.run(500)
        tap("Ben Wong")
        Host.current!!.onBackPressed()
        Host.run(500)
        val members = listTexts(R.id.group_member_recycler_view)
        assertTrue(members.isNotEmpty())
        // recreate rebuilds the activity as a rotation would, and the member list must come back
        // in the same order.
        Host.controllers.last().recreate()
        Host.run(500)
        assertEquals(members, listTexts(R.id.group_member_recycler_view))
    }

    @Test
    fun emptyTaskNameIsRefused() {
        openTasks("admin", "admin123")
        menu(R.id.action_add_item)
        menu(R.id.action_save)
        assertTrue(Host.current is CreateTaskActivity)
        // A blank name keeps the form open, and the error is set on the title view rather than on
        // the field.
        assertEquals("This field cannot be empty", Host.current!!.findViewById<TextView>(R.id.task_name_title).error.toString())
    }

    @Test
    fun editedTaskComesBackAndDeletedTaskLeavesList() {
        openTasks("admin", "admin123")
        tap("Monthly report")
        // Amy starts in attendees_recycler_view2, the grid of members who have not answered.
        assertTrue(Host.until { "Amy Chan" in listTexts(R.id.attendees_recycler_view2) })
        menu(R.id.action_more)
        tap("Edit")
        assertTrue(Host.current is CreateTaskActivity)
        assertEquals("Monthly report", text(R.id.task_name))
        Host.current!!.findViewById<EditText>(R.id.task_name).setText("Monthly sales report")
        menu(R.id.action_save)

        // Saving an edit returns to the task's detail screen, whereas saving a new task goes back
        // to MainActivity.
        assertTrue(Host.until { Host.current is TaskDetailActivity })
        assertTrue(waitFor("Monthly sales report"))
        Host.current!!.onBackPressed()
        assertTrue(waitFor("Monthly sales report"))

        // Dora had completed it: the edit form leaves her out, and she stays under Completed
        tap("Monthly sales report")
        assertTrue(Host.until { "Dora Ho" in listTexts(R.id.attendees_recycler_view0) })
        menu(R.id.action_more)
        tap("Delete")
        confirm()
        assertTrue(Host.until { Host.current is MainActivity })
        // Host.run gives the list time to reload after the delete; with admin's only task gone,
        // the empty text "No record" is shown.
        Host.run(1500)
        assertFalse("Monthly sales report" in screenTexts())
        assertTrue(waitFor("No record"))
    }

    @Test
    fun acceptThenCompleteMovesMeThroughTheGrids() {
        openTasks("ben", "ben123")
        tap("Pending Tasks")
        tap("Prepare client proposal")
        assertTrue(Host.current is TaskDetailActivity)
        assertTrue(Host.until { "Ben Wong" in listTexts(R.id.attendees_recycler_view2) })
        // Amy and Carl have already accepted, so they fill the attending grid in this order.
        assertEquals(listOf("Amy Chan", "Carl Lee"), listTexts(R.id.attendees_recycler_view1))

        tap("Attend")
        confirm()
        // Accepting moves Ben from the not-answered grid (2) to the attending grid (1); completing
        // moves him on to grid 0.
        assertTrue(Host.until { "Ben Wong" in listTexts(R.id.attendees_recycler_view1) })
        assertFalse("Ben Wong" in listTexts(R.id.attendees_recycler_view2))

        tap("COMPLETE")
        confirm()
        assertTrue(Host.until { "Ben Wong" in listTexts(R.id.attendees_recycler_view0) })
        // Once Ben has completed the task, the button's label changes to COMPLETED.
        assertEquals("COMPLETED", text(R.id.complete_btn))

        // the answer is stored: the task list now has it as working and completed
        Host.current!!.onBackPressed()
        Host.run(500)
        Host.current!!.onBackPressed()
        Host.run(1000)
        // With his only pending task answered, Ben's counter is hidden instead of showing zero.
        assertEquals(View.GONE, Host.current!!.findViewById<TextView>(R.id.counter).visibility)
        // The task now counts as completed, so it appears only once the switch is on.
        Host.current!!.findViewById<Switch>(R.id.show_switch).performClick()
        assertTrue(waitFor("Prepare client proposal"))
    }

    @Test
    fun rejectingLeavesTheListAndJoinedCannotWithdraw() {
        openTasks("amy", "amy123")
        tap("Prepare client proposal")
        tap("Reject")
        // Amy has already accepted this task, so Reject only shows a toast, with no confirmation
        // dialog, and she stays on the detail screen.
        assertEquals("You cannot withdraw from this task.", latestToast())
        Host.current!!.onBackPressed()
        Host.run(500)

        tap("Pending Tasks")
        tap("Monthly report")
        tap("Reject")
        confirm()
        assertTrue(Host.until { Host.current is MainActivity })
        Host.run(1500)
        // A rejected task leaves the list once it has reloaded, which is why Host.run waits first.
        assertFalse("Monthly report" in screenTexts())
        Host.current!!.onBackPressed()
        Host.run(1000)
        // Monthly report was Amy's one pending task, so after rejecting it her counter is hidden.
        assertEquals(View.GONE, Host.current!!.findViewById<View>(R.id.counter).visibility)
    }

    @Test
    fun taskListAndMembersThatFailToLoadSayPleaseTryAgain() {
        val main = signIn("amy", "amy123")
        // The failure is set up before the drawer is opened, so the very first load of the task
        // list fails.
        agencyserver.Server.failing += "AMS_GetTaskList"
        openDrawerItem(main, "Task")
        assertTrue(toldToTryAgain())
        // The progress bar must be hidden again after the failure, or the screen would look as if
        // it were still loading.
        assertFalse(main.findViewById<View>(R.id.progress_bar).isShown)

        agencyserver.Server.failing.clear()
        // Only the member-list call fails now, so the task list loads and the failure shows on the
        // detail screen.
        agencyserver.Server.failing += "AMS_GetTaskMemberList"
        openDrawerItem(main, "Task")
        tap("Prepare client proposal")
        assertTrue(Host.current is TaskDetailActivity)
        assertTrue(toldToTryAgain())
    }

    @Test
    fun aFailedTaskSaveKeepsTheFormToSaveAgain() {
        openTasks("admin", "admin123")
        tap("Monthly report")
        assertTrue(Host.until { "Amy Chan" in listTexts(R.id.attendees_recycler_view2) })
        menu(R.id.action_more)
        tap("Edit")
        Host.current!!.findViewById<EditText>(R.id.task_name).setText("Monthly sales report")
        agencyserver.Server.failing += "AMS_TaskHandler"
        menu(R.id.action_save)
        assertTrue(toldToTryAgain())
        assertTrue(Host.current is CreateTaskActivity)
        // After the failed save the form stays open with its edits, so pressing save again is
        // enough.
        assertTrue(Host.current!!.findViewById<View>(R.id.task_name).isShown)

        agencyserver.Server.failing.clear()
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is TaskDetailActivity })
        assertTrue(waitFor("Monthly sales report"))
    }

    @Test
    fun aFailedAnswerToATaskSaysPleaseTryAgain() {
        openTasks("ben", "ben123")
        tap("Pending Tasks")
        tap("Prepare client proposal")
        assertTrue(Host.until { "Ben Wong" in listTexts(R.id.attendees_recycler_view2) })
        agencyserver.Server.failing += "AMS_UpdateTaskMember"
        tap("Attend")
        confirm()
        assertTrue(toldToTryAgain())
        // After the failed answer, Ben stays in the not-answered grid.
        assertTrue("Ben Wong" in listTexts(R.id.attendees_recycler_view2))
    }
}
