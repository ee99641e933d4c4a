/*
 * Tests the log opened from the chat screen's toolbar action. The tests cover the log listing the
 * signed-in user's entries and clearing the unread badge. They also cover entries opening their
 * event, poll or task, and failures ending the loading. openLog stores an unread count before
 * sign-in so the badge shows. It then waits until LogFragment is resumed before any check runs.
 */
package com.elvovik.manage.agency.library

import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.EventDetailActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.PollDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.TaskDetailActivity
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.fragment.LogFragment
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LogTest : AppTest() {
    /**
     * The log's list, used by tapInRow for the entry rows.
     */
    private val list = R.id.log_recycler_view

    /** The log action on the chat screen's toolbar: its badge and the view a user taps. */
    private fun logAction(): View = Host.current!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_log).actionView!!

    /** Signs in as ben, who has pushes he has not read, and opens the log from the chat screen. */
    private fun openLog(): MainActivity {
        // commit writes the count before sign-in, so the badge can show it from the start.
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putInt("unread_log", 2).commit()
        val main = signIn("ben", "ben123") as MainActivity
        Host.run(300)
        assertEquals(View.VISIBLE, logAction().findViewById<View>(R.id.txtCount).visibility)
        logAction().performClick()
        // The log is a fragment in MainActivity, so the wait is on its resumed state and not on a
        // new screen.
        assertTrue(Host.until { main.supportFragmentManager.fragments.any { it is LogFragment && it.isResumed } })
        return main
    }

    @Test
    fun logListsStoredEntriesAndResetsTheUnreadCount() {
        val main = openLog()
        assertTrue(waitFor("Team Dinner"))
        assertTrue(waitFor("A new event has been created"))
        assertTrue(waitFor("Prepare client proposal"))
        assertTrue(waitFor("You are invited to a new task"))
        assertTrue(waitFor("Team outing"))
        assertTrue(waitFor("A new poll has been created"))
        // entries for others stay out
        assertTrue("Monthly report" !in screenTexts())

        // back on the chat screen the badge is gone
        main.onBackPressed()
        Host.run(500)
        assertEquals(View.GONE, logAction().findViewById<View>(R.id.txtCount).visibility)
    }

    @Test
    fun tappingAnEntryOpensItsItem() {
        val main = openLog()
        // Each pair links an entry title to the detail screen class it must open.
        for ((title, screen) in listOf("Team Dinner" to EventDetailActivity::class.java, "Team outing" to PollDetailActivity::class.java,
                "Prepare client proposal" to TaskDetailActivity::class.java)) {
            tapInRow(list, title)
            assertTrue(title, Host.until { screen.isInstance(Host.current) })
            assertTrue(waitFor(title))
            // Closing the detail and waiting for the main screen matters because tapInRow looks
            // for the list on Host.current.
            Host.current!!.finish()
            assertTrue(Host.until { Host.current === main })
        }
    }

    @Test
    fun failedLoadIsReportedAndEndsTheLoading() {
        // The failure is set before the log opens, so its first load fails.
        agencyserver.Server.failing += "AMS_GetLogByUser"
        val main = openLog()
        assertTrue(Host.until { latestToast() == "Please try again" })
        // isShown is false for a hidden view or one whose parents are hidden.
        assertFalse(main.findViewById<View>(R.id.progress_bar).isShown)
    }

    /** Whether the loading dialog of an item being opened is on screen. */
    private fun loadingShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.downloading) != null }

    @Test
    fun entryThatCannotOpenLeavesNoLoadingDialog() {
        val main = openLog()
        // Set only after the log has loaded, so just the fetch of the event fails.
        agencyserver.Server.failing += "AMS_GetSpecifyEvent"
        tapInRow(list, "Team Dinner")
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertFalse(loadingShown())
        assertTrue(Host.current === main)

        // with the session gone on the server, only the sign-in prompt shows
        agencyserver.Server.failing.clear()
        // With the server's sessions cleared, the next tap meets a session that is gone. The app
        // shows the sign-in prompt with the ok button, and ok leads to LoginActivity.
        agencyserver.sessions.clear()
        tapInRow(list, "Team Dinner")
        assertTrue(Host.until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.ok)?.isShown == true })
        assertFalse(loadingShown())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ok).performClick()
        assertTrue(Host.until { Host.current is LoginActivity })
    }
}
