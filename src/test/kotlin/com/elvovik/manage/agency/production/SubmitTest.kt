package com.elvovik.manage.agency.production

import android.widget.EditText
import com.elvovik.manage.agency.CreateSubmitActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 44: monthly submissions, browsed by year and month, stored and posted to the case group. */
class SubmitTest : ProductionTest() {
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
        assertEquals("12,345", screen.findViewById<EditText>(R.id.afyp).text.toString())
        screen.findViewById<EditText>(R.id.cases).setText("2")
        screen.findViewById<EditText>(R.id.remark).setText("Lee family")
        menu(R.id.action_save)
        Host.until { Host.current !is CreateSubmitActivity }
        see(R.id.afyp, "42,000.00", "12,345.00")
        see(R.id.remark, "Lee family")
        screen.onBackPressed()
        screen.onBackPressed()
        see(R.id.submit, "$92,345")
        // the dashboard's latest chats: the case group's last message is the submission
        see(R.id.latest_msg, "\uD83D\uDCC8 Submit")
    }

    @Test
    fun storedRecordOpensReadOnly() {
        openThisMonth()
        tap("42,000.00")
        see(R.id.afyp, "42,000.00")
        see(R.id.remark, "Wong family")
        assertFalse(screen.findViewById<EditText>(R.id.afyp).isEnabled)
        assertNull(screen.findViewById(R.id.action_save))
        screen.onBackPressed()
        Host.run(1000)
        see(R.id.toolbar_title, "$thisYear " + screen.resources.getStringArray(R.array.month_abv)[java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)])
    }
}
