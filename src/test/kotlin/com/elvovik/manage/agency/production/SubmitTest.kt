/*
 * Drives the monthly submission screens end to end, using the shared steps from ProductionTest.
 * Each test signs in, walks from the dashboard through the year list to a month, then checks what
 * the list and the form show. The test steers the fake server in agencyserver directly. A request
 * named in Server.failing is expected to be reported as a failure. Records added to
 * Submits.submits under Server.lock show up after a pull-down refresh. When a test checks two
 * failures in turn, ShadowToast.reset runs between the checks so the second check cannot pass on
 * the first report.
 */
package com.elvovik.manage.agency.production

import android.view.View
import android.widget.EditText
import com.elvovik.manage.agency.CreateSubmitActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.event.pullDown
import com.elvovik.manage.agency.library.failureReported
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 44: monthly submissions, browsed by year and month, stored and posted to the case group. */
class SubmitTest : ProductionTest() {
    /**
     * Reaches the current month's list for a user whose seeded data holds one stored record. The
     * final see waits for that record's amount, so each test starts with the list already loaded.
     */
    private fun openThisMonth() {
        home("amy", "amy123")
        tap(R.id.dashboard)
        tap(R.id.stat_4_layout)
        tap(thisYear)
        tap(thisMonthId)
        see(R.id.afyp, "42,000.00")
    }

    @Test
    fun agentSubmitsFiguresStoredAndPostedToCaseGroup() {
        openThisMonth()
        tap(R.id.create_btn)
        screen.findViewById<EditText>(R.id.afyp).setText("12345")
        // The amount is read back with a thousands separator, so the field formats itself while it
        // is typed.
        assertEquals("12,345", screen.findViewById<EditText>(R.id.afyp).text.toString())
        screen.findViewById<EditText>(R.id.cases).setText("2")
        screen.findViewById<EditText>(R.id.remark).setText("Lee family")
        menu(R.id.action_save)
        // Saving is asynchronous. Waiting for the activity to change is what makes the later see
        // calls read the month list rather than the form.
        Host.until { Host.current !is CreateSubmitActivity }
        see(R.id.afyp, "42,000.00", "12,345.00")
        see(R.id.remark, "Lee family")
        // Two back presses leave the month list and then the year list, reaching the dashboard.
        // Its submission total has risen by the 12,345 just saved, to 92,345.
        screen.onBackPressed()
        screen.onBackPressed()
        see(R.id.submit, "$92,345")
        // the dashboard's latest chats: the case group's last message is the submission
        see(R.id.latest_msg, "\uD83D\uDCC8 Submit")
    }

    @Test
    fun submissionThatFailsToSaveKeepsTheForm() {
        openThisMonth()
        tap(R.id.create_btn)
        screen.findViewById<EditText>(R.id.afyp).setText("12345")
        // The failure is set only after the form is open, so only the save request fails. The form
        // must then stay up with the typed, formatted amount still in it.
        agencyserver.Server.failing += "AMS_AddSubmit"
        menu(R.id.action_save)
        assertTrue(failureReported())
        assertTrue(screen is CreateSubmitActivity)
        val afyp = screen.findViewById<EditText>(R.id.afyp)
        assertTrue(afyp.isShown && afyp.text.toString() == "12,345")
    }

    @Test
    fun monthAndOverviewThatFailToLoadSaySo() {
        // Only the month's record list fails here. The year overview still loads, so navigation
        // reaches the month screen before the failure is reported.
        agencyserver.Server.failing += "AMS_GetSubmitRecordList"
        home("amy", "amy123")
        tap(R.id.dashboard)
        tap(R.id.stat_4_layout)
        tap(thisYear)
        tap(thisMonthId)
        assertTrue(failureReported())

        agencyserver.Server.failing += "AMS_GetSubmitYearMonthOverview"
        // Next the overview fails as well. Clearing the toasts first means failureReported can
        // only pass on the reload that going back brings.
        ShadowToast.reset()
        screen.onBackPressed()
        assertTrue(failureReported())
    }

    @Test
    fun storedRecordOpensReadOnly() {
        openThisMonth()
        // Taps the stored record's amount text. The tap climbs to the clickable row, so it opens
        // that record rather than the create form.
        tap("42,000.00")
        see(R.id.afyp, "42,000.00")
        see(R.id.remark, "Wong family")
        // A stored record opens with its amount field disabled and no save action in the menu.
        assertFalse(screen.findViewById<EditText>(R.id.afyp).isEnabled)
        assertNull(screen.findViewById(R.id.action_save))
        screen.onBackPressed()
        Host.run(1000)
        // The month list's title is the year followed by the short month name. The name comes from
        // the month_abv array, indexed by the current zero-based Calendar month.
        see(R.id.toolbar_title, "$thisYear " + screen.resources.getStringArray(R.array.month_abv)[java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)])
    }

    @Test
    fun yearMovedByARefreshOpensOnlyItsOwnMonths() {
        // This user's seeded records span the current year and an older one, so the year list
        // starts with two rows.
        home("dora", "dora123")
        tap(R.id.dashboard)
        tap(R.id.stat_4_layout)
        see(R.id.year, thisYear, "2018")
        // meanwhile a May 2019 record is stored: the refresh shows 2019 in the row that showed 2018 (March)
        synchronized(agencyserver.Server.lock) { agencyserver.Submits.submits += agencyserver.SubmitRec("DEMO", "1299", "dora", "2019", "5") }
        // The refresh re-fetches the year rows. The new record's year is placed between the
        // existing two, so the row that showed the older year now shows the new one. The test
        // checks that this row's month cells follow the year the row now shows.
        pullDown(screen.findViewById(R.id.submit_recycler_view))
        see(R.id.year, thisYear, "2019", "2018")
        tap("2019")
        // The March cell is clicked through row, because tap(id) would reach the first mar view
        // anywhere on screen. The added record is for May, so this March has nothing to open and
        // the year list stays.
        row(R.id.submit_recycler_view, R.id.year, "2019").findViewById<View>(R.id.mar).performClick()
        Host.run(1500)
        // March 2019 has nothing to open: the years stay
        see(R.id.year, "2019")
    }

    @Test
    fun recordWithoutAmountsShowsThemBlank() {
        openThisMonth()
        // meanwhile a record without amounts is stored ahead of it: the refresh shows it in the row that showed 42,000.00
        synchronized(agencyserver.Server.lock) {
            val wong = agencyserver.Submits.submits.first { it.TID == "1201" }
            // The copy keeps every other field of the existing record but gives it a new id, empty
            // amounts and its own remark. Adding it at index 0 lists it ahead of the existing one.
            agencyserver.Submits.submits.add(0, wong.copy(TID = "1299", M_AFYP = "", M_AFYC = "", M_REMARKS = "Chan family"))
        }
        pullDown(screen.findViewById(R.id.submit_recycler_view))
        see(R.id.remark, "Chan family", "Wong family")
        // texts reads the amount views in screen order. The blank record comes first, and the
        // empty string shows its amount is left blank rather than formatted.
        assertEquals(listOf("", "42,000.00"), texts(R.id.afyp))
    }
}
