/*
 * Exercises the poll screens: the current and past tabs, voting with counts and voters, closed and
 * hidden-result polls, creating, editing, sharing and deleting polls, and failure toasts. openPoll
 * reaches a poll's detail screen from either tab. The options and voters getters look their lists
 * up on whichever activity is current. Changes to the fake server's data are made under its lock,
 * and entries in its failing set make the named servlets fail until the set is cleared. Most
 * checks wait with Host.until, because the loads are asynchronous.
 */
package com.elvovik.manage.agency.poll

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.PollDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.event.answerDialog
import com.elvovik.manage.agency.event.day
import com.elvovik.manage.agency.event.dialogTexts
import com.elvovik.manage.agency.event.openFromDrawer
import com.elvovik.manage.agency.event.pickDateTime
import com.elvovik.manage.agency.event.pullDown
import com.elvovik.manage.agency.event.rowOf
import com.elvovik.manage.agency.event.rowOnScreen
import com.elvovik.manage.agency.event.rows
import com.elvovik.manage.agency.event.selectTab
import com.elvovik.manage.agency.event.shownTexts
import com.elvovik.manage.agency.event.string
import com.elvovik.manage.agency.event.tabList
import com.elvovik.manage.agency.event.tap
import com.elvovik.manage.agency.event.tapMenu
import com.elvovik.manage.agency.event.tapRow
import com.elvovik.manage.agency.event.tapRowOnScreen
import com.elvovik.manage.agency.event.text
import com.elvovik.manage.agency.event.view
import com.elvovik.manage.agency.fragment.PollFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PollTest : AppTest() {

    /**
     * Getters look the view up on each access, so they follow the current activity after a back
     * press, a recreate or a new detail screen.
     */
    private val options get() = view(R.id.poll_option_recycler_view) as RecyclerView
    private val voters get() = view(R.id.poll_member_recycler_view) as RecyclerView

    /**
     * The safe-call chain is null when the current activity is not a FragmentActivity, and the
     * trailing == true turns that into false.
     */
    private fun onPollScreen() = (Host.current as? FragmentActivity)?.supportFragmentManager?.fragments?.any { it is PollFragment } == true

    private fun openPoll(title: String) {
        // The drawer is used only when the poll list is not already showing.
        if (!onPollScreen()) openFromDrawer("Poll")
        assertTrue(Host.until { rowOf(tabList("N"), title) != null || rowOf(tabList("O"), title) != null })
        // A poll that is not in the N list must be in O, which is tab index 1.
        if (rowOf(tabList("N"), title) == null) selectTab(1)
        tapRowOnScreen(title)
        assertTrue(Host.current is PollDetailActivity)
        // Waits until the option rows are laid out, because every later lookup reads child views.
        assertTrue(Host.until { options.childCount > 0 })
    }

    /** The texts of the option row of [option]: the option, then its count where counts show. */
    private fun option(option: String) = shownTexts(rowOf(options, option)).take(2)

    /** The names listed under [option] in the voters list ("Not Voted" for those who have not). */
    private fun votersOf(option: String): List<String> = shownTexts(rowOf(voters, option)).drop(1)

    /** Types [texts] into the option rows of the poll form, in order. */
    private fun typeOptions(vararg texts: String) {
        val list = view(R.id.poll_option_recycler_view) as RecyclerView
        // Texts go into the first laid-out rows by index, so the form must already show at least
        // as many option rows as texts.
        texts.forEachIndexed { i, t -> list.getChildAt(i).findViewById<EditText>(R.id.option).setText(t) }
    }

    private fun typedOptions() = (0 until options.childCount).map { options.getChildAt(it).findViewById<EditText>(R.id.option).text.toString() }

    private fun fillDates() {
        pickDateTime(view(R.id.start_date_layout), day(1, 9))
        pickDateTime(view(R.id.end_date_layout), day(3, 18))
    }

    @Test
    fun pollListsShowCurrentAndPastPollsAndRefreshOnPull() {
        signIn()
        openFromDrawer("Poll")
        assertTrue(Host.until { rowOf(tabList("N"), "Team outing") != null })
        // Columns 0 and 2 of a row are the poll title and the user's vote status.
        assertEquals(listOf(listOf("Team outing", string(R.string.not_voted))), rows(tabList("N")).map { listOf(it[0], it[2]) })
        selectTab(1)
        assertEquals(listOf("Training time"), rows(tabList("O")).map { it[0] })

        // meanwhile the poll is renamed on the server
        synchronized(agencyserver.Server.lock) { agencyserver.Polls.find("DEMO", "501")!!.M_POLL_TITLE = "Team outing in spring" }
        selectTab(0)
        // Only a pull to refresh makes the list fetch again and show the new title.
        pullDown(tabList("N"))
        assertTrue(Host.until { rowOf(tabList("N"), "Team outing in spring") != null })
    }

    @Test
    fun voteIsStoredAndTheCountsAndVotersFollow() {
        signIn()
        openPoll("Team outing")
        assertTrue(Host.until { rowOf(voters, "Karaoke") != null })
        // Starting counts are Hiking 1, Beach 1 and Karaoke 0, and after the vote Karaoke must
        // read 1.
        assertEquals(listOf(listOf("Hiking", "1"), listOf("Beach", "1"), listOf("Karaoke", "0")), listOf(option("Hiking"), option("Beach"), option("Karaoke")))
        assertEquals(listOf("Carl Lee"), votersOf("Hiking"))
        assertTrue("Alice Admin" in votersOf(string(R.string.not_voted)))

        rowOf(options, "Karaoke")!!.performClick()
        Host.run(300)
        // The dialog texts are also passed as the assert message, so a failure shows what the
        // dialog held.
        assertTrue(dialogTexts().toString(), "${string(R.string.vote_title)} - Karaoke" in dialogTexts())
        answerDialog(DialogAction.POSITIVE)
        // Waits for both the count and the voter list, since they arrive from separate loads.
        assertTrue(Host.until { option("Karaoke") == listOf("Karaoke", "1") && "Alice Admin" in votersOf("Karaoke") })
        assertFalse("Alice Admin" in votersOf(string(R.string.not_voted)))

        rowOf(options, "Beach")!!.performClick()
        // A second vote is refused at once with a toast, with no dialog and no wait.
        assertEquals(string(R.string.already_voted), latestToast())
        Host.current!!.onBackPressed()
        // Back to the list, where the poll's row must now carry the voted status.
        assertTrue(Host.until { rows(tabList("N")).any { it.firstOrNull() == "Team outing" && string(R.string.voted) in it } })
        openPoll("Team outing")
        assertTrue(Host.until { option("Karaoke") == listOf("Karaoke", "1") })
    }

    @Test
    fun aTurnedDetailScreenStillClosesOnOneBack() {
        signIn()
        openPoll("Team outing")
        // Recreating the detail activity, as a rotation does, must not add a second screen that
        // needs its own back press.
        Host.controllers.last().recreate()
        Host.run(500)
        Host.current!!.onBackPressed()
        assertTrue(Host.until { Host.current is MainActivity })
    }

    @Test
    fun aClosedPollRefusesVotesAndShowsItsHiddenResultsToAdmins() {
        signIn()
        openPoll("Training time")
        assertTrue(Host.until { rowOf(voters, "Afternoon") != null })
        // The admin sees counts on the closed poll (1 and 2), yet a tap is refused as expired.
        assertEquals(listOf(listOf("Morning", "1"), listOf("Afternoon", "2")), listOf(option("Morning"), option("Afternoon")))
        rowOf(options, "Morning")!!.performClick()
        assertEquals(string(R.string.vote_expired), latestToast())
    }

    @Test
    fun hiddenResultsStayHiddenFromMembers() {
        signIn("ben", "ben123")
        openPoll("Training time")
        Host.run(1000)
        // A member of a poll with hidden results gets only the option text, with no count and no
        // voters list.
        assertEquals(listOf("Morning"), shownTexts(rowOf(options, "Morning")))
        assertFalse(voters.isShown)
        rowOf(options, "Morning")!!.performClick()
        assertEquals(string(R.string.already_voted), latestToast())
    }

    @Test
    fun createAPollWithOptionsAndGroup() {
        signIn()
        openFromDrawer("Poll")
        tapMenu(R.id.action_add_item)
        (view(R.id.poll_title) as EditText).setText("Lunch order")
        (view(R.id.poll_description) as EditText).setText("Lunch for the training day.")
        typeOptions("Dim sum", "Pizza")
        tap(R.id.add_micro_vote)
        typeOptions("Dim sum", "Pizza", "Salad")
        (0 until options.childCount).map { options.getChildAt(it) }.first { it.findViewById<EditText>(R.id.option).text.toString() == "Pizza" }
            .findViewById<View>(R.id.delete).performClick()
        Host.run(300)
        // Deleting Pizza out of three options leaves two, in their order.
        assertEquals(listOf("Dim sum", "Salad"), typedOptions())
        // a poll keeps at least two options
        options.getChildAt(1).findViewById<View>(R.id.delete).performClick()
        Host.run(300)
        assertEquals(listOf("Dim sum", "Salad"), typedOptions())

        tap(R.id.add_poll_group)
        tapRowOnScreen("Sales Team")
        rowOnScreen("Sales Team")!!.findViewById<View>(R.id.add_btn).performClick()
        Host.current!!.onBackPressed()
        Host.run(300)
        // One group was picked on the group screen, so the form counts 1.
        assertEquals("1", text(R.id.no_of_grp))
        fillDates()
        tapMenu(R.id.action_save)

        assertTrue(Host.until { onPollScreen() && rowOf(tabList("N"), "Lunch order") != null })
        // The new poll's dates set by fillDates give it the not-started status in the N list.
        assertTrue(string(R.string.not_started) in shownTexts(rowOf(tabList("N"), "Lunch order")))
        openPoll("Lunch order")
        assertEquals(listOf("Dim sum", "Salad"), rows(options).map { it[0] })

        Host.current!!.onBackPressed()
        openFromDrawer("Chat")
        // Saving a poll with a group also posts a poll message, which shows in that group's chat
        // row.
        assertTrue(Host.until { rowOnScreen("Sales Team")?.let { "\uD83D\uDCE2 Poll" in shownTexts(it) } == true })
    }

    @Test
    fun aPollNeedsATitleAndFilledOptionsAndBackAsksToDiscard() {
        signIn()
        openFromDrawer("Poll")
        tapMenu(R.id.action_add_item)
        fillDates()
        typeOptions("Dim sum")
        tapMenu(R.id.action_save)
        // Both the missing title and the single option are flagged on their title labels.
        assertEquals(string(R.string.field_cannot_be_empty), (view(R.id.poll_title_title) as TextView).error)
        assertEquals(string(R.string.field_cannot_be_empty), (view(R.id.option_title) as TextView).error)

        (view(R.id.poll_title) as EditText).setText("Lunch order")
        typeOptions("Dim sum", "Pizza")
        (view(R.id.poll_option_recycler_view) as RecyclerView).getChildAt(1).findViewById<EditText>(R.id.option).setText("")
        tapMenu(R.id.action_save)
        // With a title now typed, its error clears while the blank option keeps its error.
        assertNull((view(R.id.poll_title_title) as TextView).error)
        assertEquals(string(R.string.field_cannot_be_empty), (view(R.id.option_title) as TextView).error)

        Host.current!!.onBackPressed()
        assertTrue(string(R.string.poll_cancel_edit_title) in dialogTexts())
        // Confirming discards the form and returns to the poll list.
        answerDialog(DialogAction.POSITIVE)
        assertTrue(Host.until { onPollScreen() && rowOf(tabList("N"), "Team outing") != null })
    }

    @Test
    fun createAPollFromAGroupChatSendsItsCard() {
        signIn()
        tapRowOnScreen("Sales Team")
        assertTrue(Host.current is ChattingActivity)
        tapMenu(R.id.action_create_poll)
        (view(R.id.poll_title) as EditText).setText("Friday drinks")
        typeOptions("Yes", "No")
        // A poll started from a group chat comes with that group chosen.
        assertEquals("1", text(R.id.no_of_grp))
        fillDates()
        tapMenu(R.id.action_save)
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertTrue(Host.until { findText(Host.current!!.window.decorView, "Friday drinks") })
    }

    @Test
    fun editAPollBeforeItStarts() {
        signIn("dora", "dora123")
        openPoll("Year-end party")
        tapMenu(R.id.action_more)
        tap(R.id.edit_layout)
        assertEquals("Year-end party", text(R.id.poll_title))
        (view(R.id.poll_title) as EditText).setText("Year-end dinner")
        typeOptions("Hotel ballroom", "Seafood restaurant")
        tapMenu(R.id.action_save)
        // After the save, the detail screen shows the options again with the edited rows.
        assertTrue(Host.until { view(R.id.poll_option_recycler_view).isShown && rowOf(options, "Seafood restaurant") != null })
        Host.current!!.onBackPressed()
        openPoll("Year-end dinner")
        assertEquals(listOf("Hotel ballroom", "Seafood restaurant"), rows(options).map { it[0] })
    }

    @Test
    fun aStartedPollCannotBeEditedButCanBeReBroadcastAndDeleted() {
        signIn()
        openPoll("Team outing")
        tapMenu(R.id.action_more)
        tap(R.id.edit_layout)
        // The poll has started, so edit is refused with a toast, while share still works.
        assertEquals(string(R.string.poll_cannot_edit), latestToast())
        tap(R.id.share_layout)
        assertEquals(string(R.string.poll_shared), latestToast())
        tapMenu(R.id.action_more)
        tap(R.id.delete_layout)
        answerDialog(DialogAction.POSITIVE)
        assertTrue(Host.until { Host.current is MainActivity })
        // The deleted poll leaves the N tab empty, while the past poll stays in O.
        assertTrue(Host.until { rows(tabList("N")).isEmpty() && rowOf(tabList("O"), "Training time") != null })

        openFromDrawer("Chat")
        assertTrue(Host.until { rowOnScreen("All Staff")?.let { "\uD83D\uDCE2 Poll" in shownTexts(it) } == true })
    }

    @Test
    fun pollListAndDetailsThatFailToLoadSayPleaseTryAgain() {
        signIn()
        agencyserver.Server.failing += "AMS_GetPollList"
        openFromDrawer("Poll")
        assertTrue(toldToTryAgain())
        assertFalse(view(R.id.progress_bar).isShown)

        // Clearing between stages lets only one servlet fail at a time, so each toast is tied to
        // one load.
        agencyserver.Server.failing.clear()
        agencyserver.Server.failing += "AMS_GetPollOptions"
        openFromDrawer("Poll")
        tapRowOnScreen("Team outing")
        assertTrue(Host.current is PollDetailActivity)
        assertTrue(toldToTryAgain())

        agencyserver.Server.failing.clear()
        agencyserver.Server.failing += "AMS_GetPollMemberList"
        // Back from the failed detail screen, so openPoll can start from the list.
        Host.current!!.onBackPressed()
        openPoll("Team outing")
        assertTrue(toldToTryAgain())
    }

    @Test
    fun failedVoteAndShareOfAPollSayPleaseTryAgain() {
        signIn()
        openPoll("Team outing")
        agencyserver.Server.failing += listOf("AMS_Submit_PollSelected", "AMS_GetPollGroupSelectedList")
        rowOf(options, "Karaoke")!!.performClick()
        Host.run(300)
        answerDialog(DialogAction.POSITIVE)
        assertTrue(toldToTryAgain())
        // The failed vote leaves the count at 0.
        assertEquals(listOf("Karaoke", "0"), option("Karaoke"))

        tapMenu(R.id.action_more)
        tap(R.id.share_layout)
        assertTrue(toldToTryAgain())
    }

    @Test
    fun aFailedPollSaveKeepsTheFormToSaveAgain() {
        signIn("dora", "dora123")
        openPoll("Year-end party")
        tapMenu(R.id.action_more)
        tap(R.id.edit_layout)
        (view(R.id.poll_title) as EditText).setText("Year-end dinner")
        agencyserver.Server.failing += "AMS_PollHandler"
        tapMenu(R.id.action_save)
        assertTrue(toldToTryAgain())
        // The form stays open with the entered title after the failed save.
        assertTrue(view(R.id.poll_title).isShown)

        agencyserver.Server.failing.clear()
        tapMenu(R.id.action_save)
        // A title that is no longer an EditText means the save went through and the detail screen
        // is back.
        assertTrue(Host.until { view(R.id.poll_title) !is EditText })
        assertEquals("Year-end dinner", text(R.id.poll_title))

        // the poll's groups do not come to the edit form
        agencyserver.Server.failing += "AMS_GetPollGroupSelectedList"
        tapMenu(R.id.action_more)
        tap(R.id.edit_layout)
        assertTrue(toldToTryAgain())
    }
}
