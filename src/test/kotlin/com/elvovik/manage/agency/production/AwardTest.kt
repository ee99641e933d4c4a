/*
 * Checks the award screens through ProductionTest helpers. An agent sees the award years, then the
 * award groups of a year with their progress as percentages. An admin adds a threshold that the
 * agent then sees after signing in again. A non-admin opens the threshold form with no save
 * action.
 */
package com.elvovik.manage.agency.production

import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.Spinner
import com.elvovik.manage.agency.CreateAwardActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.library.failureReported
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 45: award years, award groups with progress from stored submissions, thresholds an admin edits. */
class AwardTest : ProductionTest() {
    @Test
    fun agentSeesAwardGroupsWithProgress() {
        signIn("amy", "amy123")
        tap(R.id.award)
        see(R.id.topic, thisYear, lastYear)
        tap(thisYear)
        see(R.id.award_title, "COT", "MDRT")
        // 80,000 AFYP of 1,500,000 and of 500,000; 5 cases of 20
        see(R.id.percentage, "5.33%", "16.0%", "25.0%")
    }

    @Test
    fun awardYearsThatFailToLoadSaySo() {
        agencyserver.Server.failing += "AMS_GetAwardYearList"
        signIn("amy", "amy123")
        tap(R.id.award)
        assertTrue(failureReported())
    }

    @Test
    fun adminAddsThresholdAgentSeesProgress() {
        signIn()
        tap(R.id.award)
        menu(R.id.action_add_item)
        see(R.id.amount, "500,000", "20", "1,500,000")
        tap(R.id.add_option)
        val list = screen.findViewById<RecyclerView>(R.id.sub_award_recycler_view)
        // The three existing thresholds fill rows 0 to 2, so the row that add_option appended is
        // child 3.
        val added = list.getChildAt(3)
        added.findViewById<Spinner>(R.id.type_spinner).setSelection(2)
        added.findViewById<EditText>(R.id.amount).setText("60000")
        menu(R.id.action_save)
        Host.until { Host.current !is CreateAwardActivity }
        openDrawer()
        tap(R.id.logout)
        // Logging out through the drawer and then signing in as the agent loads the award list
        // with the new threshold.
        signInAgain("amy", "amy123")
        tap(R.id.award)
        tap(thisYear)
        see(R.id.award_title, "FYP")
        // amy's FYP this year: 76,000 of 60,000
        see(R.id.percentage, "126.67%", "16.0%")
    }

    @Test
    fun onlyAdminSavesThresholds() {
        signIn("sally", "sally123")
        tap(R.id.award)
        menu(R.id.action_add_item)
        see(R.id.year, thisYear)
        // Without the admin role no save action is in the menu, and the screen stays on the form.
        assertNull(screen.findViewById(R.id.action_save))
        assertEquals(CreateAwardActivity::class.java, screen.javaClass)
    }
}
