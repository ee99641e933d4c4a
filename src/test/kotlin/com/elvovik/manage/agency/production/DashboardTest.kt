package com.elvovik.manage.agency.production

import android.support.design.widget.TabLayout
import android.widget.Spinner
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.library.failureReported
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 42: the home screen's dashboard and ranking, figured by the server from stored targets and submissions. */
class DashboardTest : ProductionTest() {
    /** Picks a filter, then lets the app's requests for it land (a selection may fetch twice) before the next step. */
    private fun select(spinner: Int, position: Int) {
        screen.findViewById<Spinner>(spinner).setSelection(position)
        Host.run(1500)
    }

    @Test
    fun homeDashboardShowsTargetSubmitRankingBreakdownAndLatestItems() {
        home("amy", "amy123")
        see(R.id.toolbar_title, "Home")
        tap(R.id.dashboard)
        // amy's targets this year add up to 525,000 AFYP; her two submissions to 80,000
        see(R.id.target, "$525,000")
        see(R.id.submit, "$80,000")
        see(R.id.gold_agent_name, "Amy Chan")
        see(R.id.silver_agent_name, "Ben Wong")
        see(R.id.bronze_agent_name, "Dora Ho")
        tap(R.id.left)
        // her recruits, each with their own target and submissions
        see(R.id.name, "Ben Wong(ben)", "Carl Lee(carl)")
        see(R.id.target, "$240,000", "$180,000")
        see(R.id.sender_name, "Sales Team")
        see(R.id.topic, "Team Dinner", "Team outing")
    }

    @Test
    fun rankingAndDashboardThatFailToLoadSaySo() {
        agencyserver.Server.failing += "AMS_GetMainPageDisplay"
        home("amy", "amy123")
        assertTrue(failureReported())
        ShadowToast.reset()
        tap(R.id.dashboard)
        assertTrue(failureReported())
    }

    @Test
    fun typeTeamMonthAndYearFiltersChangeTheFigures() {
        home("amy", "amy123")
        tap(R.id.dashboard)
        see(R.id.target, "$525,000")
        select(R.id.type, 4)
        see(R.id.target, "$36")
        see(R.id.submit, "$5")
        tap(R.id.whole_team)
        // the team adds ben's, carl's and eric's cases
        see(R.id.whole_team, "Whole Team")
        see(R.id.submit, "$10")
        tap(R.id.by_month)
        see(R.id.by_month, "By Month")
        see(R.id.target, "$3")
        see(R.id.submit, "$6")
        tap(R.id.by_month)
        select(R.id.type, 0)
        select(R.id.year, screen.resources.getStringArray(R.array.year).indexOf(lastYear))
        see(R.id.target, "$420,000")
        see(R.id.submit, "$36,000")
    }

    @Test
    fun drawerHomeRankingTabRanksAgentsOrTheirTeams() {
        signIn("amy", "amy123")
        openDrawer()
        tap("Home")
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Host.until { texts(R.id.agent_name).firstOrNull() == "Dora Ho" }
        assertEquals(listOf("Dora Ho", "Amy Chan", "Ben Wong", "--"), texts(R.id.agent_name).take(4))
        tap(R.id.show_team)
        // admin's team is everyone: 41,000 in that year; amy's team (ben, carl, eric) 20,000
        Host.until { texts(R.id.agent_name).firstOrNull() == "Alice Admin" }
        assertEquals(listOf("Alice Admin", "Dora Ho", "Amy Chan", "Ben Wong"), texts(R.id.agent_name).take(4))
        assertEquals(listOf("$41,000", "$21,000", "$20,000", "$8,000"), texts(R.id.agent_amount).take(4))
    }
}
