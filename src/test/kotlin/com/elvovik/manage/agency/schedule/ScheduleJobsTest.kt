/*
 * Runs the calendar, reached from the chat screen's Schedule shortcut, and its item form. Tests
 * create, edit, delete and validate items, look up places on the map, and share a screenshot to
 * chats. The class builds on ChatAppTest for sign-in, peers and toasts, and on the task helpers
 * tap, menu, pickDate, pickTime and confirm to drive pickers and dialogs. Host.until and waitFor
 * poll until the app's asynchronous work has landed. The fake server is steered through
 * Server.failing and agencyserver.sessions, and dates are taken relative to today so the rows
 * listed stay predictable.
 */
package com.elvovik.manage.agency.schedule

import android.app.TimePickerDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.CreateScheduleActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.chat.ChatAppTest
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.task.confirm
import com.elvovik.manage.agency.task.menu
import com.elvovik.manage.agency.task.pickDate
import com.elvovik.manage.agency.task.pickTime
import com.elvovik.manage.agency.task.tap
import com.elvovik.manage.agency.waitFor
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleJobsTest : ChatAppTest() {
    /** Signs [user] in and opens the calendar from the chat screen's shortcut. */
    private fun openSchedule(user: String, password: String) {
        signIn(user, password)
        tap("Schedule")
    }

    /**
     * Looks the view up on whichever activity is current, so the helper follows the app from the
     * list to the form and back.
     */
    private fun field(id: Int) = Host.current!!.findViewById<TextView>(id)

    /**
     * Returns a new Calendar n days from now, keeping the current time of day. A negative n goes
     * back.
     */
    private fun inDays(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n) }

    /** Picks the day [c] in the date picker that [id] opens. */
    private fun pickDay(id: Int, c: Calendar) {
        Host.current!!.findViewById<View>(id).performClick()
        Host.run(200)
        // Calendar months are zero-based and one is added before pickDate, so MONTH 0 is passed as
        // 1.
        pickDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun calendarSplitsLongItemPerDayAndScrollsToToday() {
        openSchedule("carl", "carl123")
        assertTrue(waitFor("Training course"))
        // an event attended ten days ago, and an eleven-day course as one row a day
        assertEquals(12, Host.current!!.findViewById<RecyclerView>(R.id.schedule_recycler_view).adapter!!.itemCount)
        // scrolled to today: today's day of the course and the last day show, the first days are above
        assertTrue("Today" in screenTexts())
        // Rows before today are scrolled above the visible area. The first day's title and start
        // time are therefore missing from the texts on screen, while the last day's end time is
        // present.
        assertTrue("End 17:00" in screenTexts())
        assertFalse("Product Training" in screenTexts())
        assertFalse("Start 09:00" in screenTexts())
    }

    @Test
    fun createItemWithTimesLocationUrlNotesAndAlert() {
        openSchedule("amy", "amy123")
        assertTrue(waitFor("Client meeting"))
        menu(R.id.action_add_item)
        assertTrue(Host.current is CreateScheduleActivity)
        (field(R.id.schedule_title) as EditText).setText("Site visit")

        val day = inDays(2)
        // Picking the start date opens a time picker straight after it, which the test inspects
        // before calling pickTime.
        pickDay(R.id.top_left, day)
        // the time picker opens at the hour of the 24-hour clock
        val state = (ShadowDialog.getLatestDialog() as TimePickerDialog).onSaveInstanceState()
        // The dialog's saved state exposes the hour it opened at and whether it uses the 24-hour
        // clock.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), state.getInt("hour"))
        assertTrue(state.getBoolean("is24hour"))
        pickTime(14, 30)
        // The end date is the same day, so 14:30 to 16:00 is a valid range.
        pickDay(R.id.bot_left, day)
        pickTime(16, 0)

        // the typed place is looked up and the map goes there; its address comes back into the field
        val location = field(R.id.location) as EditText
        location.setText("Central")
        // typing focuses the field (Robolectric's activity does not track focus by itself)
        location.requestFocus()
        shadowOf(Host.current!!).setCurrentFocus(location)
        // The pointer button looks up the text of the focused field. The address that comes back
        // replaces what was typed.
        Host.current!!.findViewById<View>(R.id.pointer).performClick()
        assertTrue(Host.until { location.text.toString() == "Central, Hong Kong" })
        (field(R.id.url) as EditText).setText("https://example.com/site")
        (field(R.id.notes) as EditText).setText("Bring the plans")
        // Spinner position 2 is stored with the item and checked again after reopening.
        Host.current!!.findViewById<Spinner>(R.id.alert).setSelection(2)
        menu(R.id.action_save)

        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Site visit"))
        // The list row shows the start and end times joined by a dash.
        assertTrue("14:30 - 16:00" in screenTexts())

        // reopened, the stored item shows everything that was entered
        tap("Site visit")
        assertTrue(Host.current is CreateScheduleActivity)
        assertEquals("Edit Schedule", field(R.id.toolbar_title).text.toString())
        // %tF formats the Calendar as year-month-day, the form the date field uses.
        assertEquals(String.format("%tF", day), field(R.id.start_date).text.toString())
        assertEquals("14:30", field(R.id.start_time).text.toString())
        assertEquals("16:00", field(R.id.end_time).text.toString())
        assertEquals("Central, Hong Kong", field(R.id.location).text.toString())
        assertEquals("https://example.com/site", field(R.id.url).text.toString())
        assertEquals("Bring the plans", field(R.id.notes).text.toString())
        assertEquals(2, Host.current!!.findViewById<Spinner>(R.id.alert).selectedItemPosition)
        var map: GoogleMap? = null
        (Host.current as CreateScheduleActivity).supportFragmentManager.findFragmentById(R.id.map).let { (it as SupportMapFragment).getMapAsync { m -> map = m } }
        // getMapAsync hands the map to its callback later, so the test waits on the captured
        // variable. The camera latitude is then compared to within 1e-4.
        assertTrue(Host.until { map != null })
        assertEquals(22.2819, map!!.cameraPosition.target.latitude, 1e-4)
    }

    @Test
    fun placesWithoutAnAddressAreReportedAndLeaveTheField() {
        openSchedule("amy", "amy123")
        menu(R.id.action_add_item)
        var map: GoogleMap? = null
        (Host.current as CreateScheduleActivity).supportFragmentManager.findFragmentById(R.id.map).let { (it as SupportMapFragment).getMapAsync { m -> map = m } }
        assertTrue(Host.until { map != null })
        // Waits for the map and then one more second before typing, so the lookup runs against a
        // ready map.
        Host.run(1000)
        val location = field(R.id.location) as EditText
        location.setText("Open sea")
        Host.current!!.findViewById<View>(R.id.pointer).performClick()
        assertTrue(Host.until { latestToast() == "Please try again" })
        // A place with no address gives the retry toast and leaves the typed text unchanged.
        assertEquals("Open sea", location.text.toString())

        // the map dragged out to sea
        ShadowToast.reset()
        // Moving the camera asks for the address at the new centre. A point with no address gives
        // the same toast and keeps the field as it was.
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(21.5, 115.0), 15f))
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertEquals("Open sea", location.text.toString())
    }

    @Test
    fun editedItemIsListedAndDeletedItemLeaves() {
        openSchedule("amy", "amy123")
        tap("Client meeting")
        // Tapping a listed item opens the form with its stored fields filled in.
        assertEquals("Bring the proposal.", field(R.id.notes).text.toString())
        (field(R.id.schedule_title) as EditText).setText("Client meeting moved")
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Client meeting moved"))

        tap("Client meeting moved")
        tap("Remove this schedule?")
        // confirm accepts the delete dialog that the prompt opened.
        confirm()
        assertTrue(Host.until { Host.current is MainActivity })
        Host.run(1500)
        assertFalse("Client meeting moved" in screenTexts())
        // The deleted item is gone while the other items stay listed.
        assertTrue("Team Dinner" in screenTexts())
    }

    @Test
    fun fullDayItemTakesTheWholeDay() {
        openSchedule("amy", "amy123")
        menu(R.id.action_add_item)
        (field(R.id.schedule_title) as EditText).setText("Day off")
        Host.current!!.findViewById<View>(R.id.full_day).performClick()
        assertEquals("00:00", field(R.id.start_time).text.toString())
        // Full day fixes the times to 00:00 and 23:59.
        assertEquals("23:59", field(R.id.end_time).text.toString())
        val day = inDays(4)
        pickDay(R.id.top_left, day)
        // no time to pick, and the end date follows the start date
        assertEquals(String.format("%tF", day), field(R.id.end_date).text.toString())
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Day off"))
        assertTrue("Full Day" in screenTexts())
    }

    @Test
    fun itemOverNewYearIsListedOnEachOfItsDays() {
        openSchedule("amy", "amy123")
        assertTrue(waitFor("Client meeting"))
        fun rows() = Host.current!!.findViewById<RecyclerView>(R.id.schedule_recycler_view).adapter!!.itemCount
        val before = rows()
        menu(R.id.action_add_item)
        (field(R.id.schedule_title) as EditText).setText("Year-end trip")
        val start = Calendar.getInstance().apply { set(get(Calendar.YEAR), Calendar.DECEMBER, 30) }
        pickDay(R.id.top_left, start)
        pickTime(9, 0)
        // clone keeps start unchanged while the end date is shifted three days, and add carries
        // the day count across the year boundary.
        pickDay(R.id.bot_left, (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 3) })
        pickTime(17, 0)
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })
        // December 30 and 31, January 1 and 2
        assertTrue(Host.until { rows() == before + 4 })
    }

    @Test
    fun emptyTitleAndReversedTimesAreRefused() {
        openSchedule("amy", "amy123")
        menu(R.id.action_add_item)
        menu(R.id.action_save)
        assertTrue(Host.current is CreateScheduleActivity)
        assertEquals("This field cannot be empty", field(R.id.schedule_title_title).error.toString())
        // Saving an untouched form fails both checks: the title is empty and the default times
        // form an invalid range.
        assertEquals("Invalid time range", field(R.id.date_title).error.toString())

        (field(R.id.schedule_title) as EditText).setText("Backwards")
        val day = inDays(2)
        pickDay(R.id.top_left, day)
        pickTime(14, 0)
        pickDay(R.id.bot_left, day)
        pickTime(13, 0)
        menu(R.id.action_save)
        assertTrue(Host.current is CreateScheduleActivity)
        assertNull(field(R.id.schedule_title_title).error)
        // With the end an hour before the start on the same day, the title error clears once a
        // title is set, but the range error stays.
        assertEquals("Invalid time range", field(R.id.date_title).error.toString())
    }

    @Test
    fun screenshotOfTheScheduleIsSentToAChat() {
        // peer gives a handle whose got() lists the messages that reached that user, so the test
        // can check the receiving side.
        val others = listOf("Ben Wong" to peer("ben"), "Carl Lee" to peer("carl"))
        openSchedule("amy", "amy123")
        assertTrue(waitFor("Client meeting"))
        menu(R.id.action_capture)
        assertEquals("Screen captured", latestToast())
        assertTrue(Host.until { Host.current is ContactActivity })
        // Capture writes the screenshot to a file and opens the contact picker with the file's
        // path in the send_schedule_screen extra. A non-empty file shows the capture was written.
        val shot = File(Host.current!!.intent.getStringExtra("send_schedule_screen"))
        assertTrue(shot.length() > 0)

        // shared to one contact, then from the picker to another: each chat reconnects, and the photo reaches both sides
        for ((name, other) in others) {
            tap(name)
            assertTrue(Host.current is ChattingActivity)
            val list = Host.current!!.findViewById<RecyclerView>(R.id.chat_recycler_view)
            // Waits until the newest chat row shows a photo.
            assertTrue(Host.until { list.childCount > 0 && list.getChildAt(list.childCount - 1).findViewById<View>(R.id.photo)?.isShown == true })
            // Waits until the other side has received a message whose M_FILE_TYPE is P.
            assertTrue(Host.until { other.got().any { it["M_FILE_TYPE"].asString == "P" } })
            // Returns to the contact picker for the next name.
            goBack()
        }
    }

    @Test
    fun calendarThatFailsToLoadSaysPleaseTryAgain() {
        signIn("amy", "amy123")
        // The failure is set after sign-in, so only the calendar load fails.
        agencyserver.Server.failing += "AMS_GetMyCalendar"
        tap("Schedule")
        assertTrue(toldToTryAgain())
    }

    @Test
    fun aFailedScheduleSaveKeepsTheFormToSaveAgain() {
        openSchedule("amy", "amy123")
        tap("Client meeting")
        (field(R.id.schedule_title) as EditText).setText("Client meeting moved")
        agencyserver.Server.failing += "AMS_MyScheduleHandler"
        menu(R.id.action_save)
        assertTrue(toldToTryAgain())
        assertTrue(Host.current is CreateScheduleActivity)
        // After a failed save the form stays and its progress bar is hidden, so the user can save
        // again.
        assertFalse(Host.current!!.findViewById<View>(R.id.progress_bar).isShown)

        // Clearing failing lets the same form save on the second try.
        agencyserver.Server.failing.clear()
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Client meeting moved"))
    }

    @Test
    fun aSaveAfterTheSessionEndedAsksToSignInAgain() {
        // the app shows this dialog once at a time: none is left from an earlier test
        User.showing = false
        openSchedule("amy", "amy123")
        tap("Client meeting")
        // Clearing the server's sessions under its lock makes the next request arrive with an
        // ended session.
        synchronized(agencyserver.Server.lock) { agencyserver.sessions.clear() }
        menu(R.id.action_save)
        assertTrue(Host.until { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The dialog title is compared with the app's la_session_expired string.
        assertEquals(Host.app.getString(R.string.la_session_expired), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alert_title).text.toString())
        // Reset again so this flag does not carry over into later tests.
        User.showing = false
    }
}
