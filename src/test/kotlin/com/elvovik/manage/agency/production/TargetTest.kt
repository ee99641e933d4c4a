/*
 * Covers the yearly target screens: listing the years, entering a year's twelve monthly targets
 * for each type, and reading them back beside the submissions. Tests sign in through signIn or
 * home, then work through the shared helpers row, see and tap. A request named in Server.failing
 * is expected to be reported as a failure, and ShadowToast.reset separates two failure checks in
 * one test.
 */
package com.elvovik.manage.agency.production

import android.widget.EditText
import android.widget.TextView
import com.elvovik.manage.agency.CreateTargetActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.library.failureReported
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 43: yearly targets, twelve months each, stored on the server and shown against the submissions. */
class TargetTest : ProductionTest() {
    @Test
    fun agentSetsMonthlyTargetsAndFindsThemStored() {
        signIn("sally", "sally123")
        tap(R.id.target)
        // This user has no stored targets, so the list shows its empty text.
        see(R.id.empty_text, "No record")
        tap(R.id.create_target)
        see(R.id.toolbar_title, thisYear)
        // row picks the AFYP line by its type label. Each type row holds one editable field per
        // month.
        val afyp = row(R.id.target_recycler_view, R.id.type, "AFYP")
        afyp.findViewById<EditText>(R.id.jan_target).setText("12000")
        afyp.findViewById<EditText>(R.id.feb_target).setText("8000")
        // The month field formats while typed, so 12000 reads back as 12,000.
        assertEquals("12,000", afyp.findViewById<EditText>(R.id.jan_target).text.toString())
        menu(R.id.action_save)
        Host.until { Host.current !is CreateTargetActivity }
        tap(thisYear)
        // The year's total is the sum of the months set: 12,000 plus 8,000 gives 20,000.
        see(R.id.target, "20,000")
        val stored = row(R.id.target_recycler_view, R.id.type, "AFYP")
        assertEquals("8,000", stored.findViewById<EditText>(R.id.feb_target).text.toString())
        // months already set are locked, the others stay open
        assertFalse(stored.findViewById<EditText>(R.id.jan_target).isEnabled)
        assertTrue(stored.findViewById<EditText>(R.id.mar_target).isEnabled)
    }

    @Test
    fun targetsThatFailToLoadOrSaveSaySo() {
        // Only the list request fails, so the target screen still opens and then reports the
        // failure.
        agencyserver.Server.failing += "AMS_GetTargetRecordList"
        signIn("sally", "sally123")
        tap(R.id.target)
        assertTrue(failureReported())

        agencyserver.Server.failing += "AMS_AddTarget"
        ShadowToast.reset()
        // The create screen opens even after the failed list. Only the save fails next, and the
        // form must stay open with its entry.
        tap(R.id.create_target)
        row(R.id.target_recycler_view, R.id.type, "AFYP").findViewById<EditText>(R.id.jan_target).setText("12000")
        menu(R.id.action_save)
        assertTrue(failureReported())
        assertTrue(screen is CreateTargetActivity)
    }

    @Test
    fun yearsWithTargetsListedAndShownAgainstSubmissions() {
        home("amy", "amy123")
        tap(R.id.dashboard)
        tap(R.id.stat_1_layout)
        see(R.id.topic, thisYear, lastYear)
        // 2018 has submissions but no targets
        assertEquals(listOf(thisYear, lastYear), texts(R.id.topic))
        tap(thisYear)
        val afyp = row(R.id.target_recycler_view, R.id.type, "AFYP")
        // The seeded AFYP row shows the year's target total next to the submission total for the
        // same type.
        assertEquals("525,000", afyp.findViewById<TextView>(R.id.target).text.toString())
        assertEquals("80,000", afyp.findViewById<TextView>(R.id.submit).text.toString())
        // January has a target for AFYP and is locked. The AFYC row has no January target, so that
        // field stays editable.
        assertFalse(afyp.findViewById<EditText>(R.id.jan_target).isEnabled)
        assertTrue(row(R.id.target_recycler_view, R.id.type, "AFYC").findViewById<EditText>(R.id.jan_target).isEnabled)
    }
}
