/*
 * Drives the chat screen's stack of pending-invitation cards end to end. Each test signs in and
 * opens the stack with openStack. It then answers the top card through vote or answer, and both of
 * those end in swipedAway, which waits until the top card's shown texts change or the stack hides.
 * Adding a request name to agencyserver.Server.failing makes that request fail, so a test can
 * check that a failed answer keeps its card on top. Because swipedAway compares texts, each step
 * relies on consecutive cards showing different text.
 */
package com.elvovik.manage.agency.chat

import android.app.Activity
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.yuyakaido.android.cardstackview.CardStackView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 21: the cards of pending invitations on the chat screen. */
class PendingCardsTest : ChatAppTest() {
    @Test
    fun answeredCardsSwipeAwayAndStayAnswered() {
        val main = signIn()
        val stack = openStack(main)
        // admin's poll, two events and a task, each answered on its card
        assertTrue("Team outing" in shown(stack.getTopView()))
        vote(stack, "Beach")
        assertTrue("Team Dinner" in shown(stack.getTopView()))
        answer(stack, R.id.attend_btn)
        assertTrue("Quarterly Kick-off" in shown(stack.getTopView()))
        answer(stack, R.id.attend_btn)
        assertTrue("Monthly report" in shown(stack.getTopView()))
        answer(stack, R.id.complete_btn)
        // past the last card the stack closes, and the server has nothing left to ask
        assertFalse(stack.isShown)
        // The pending banner is checked through Host.until with passTime(50) called on each check,
        // so the server's answer to the last card has time to reach the main screen.
        assertTrue(Host.until { passTime(50); !main.findViewById<View>(R.id.pending_event).isShown })
    }

    @Test
    fun rejectedEventGoesAndAcceptedTaskComesBackToComplete() {
        val main = signIn("ben", "ben123")
        val stack = openStack(main)
        vote(stack, "Hiking")
        assertTrue("Team Dinner" in shown(stack.getTopView()))
        answer(stack, R.id.reject_btn)
        assertTrue("Prepare client proposal" in shown(stack.getTopView()))
        answer(stack, R.id.attend_btn)
        assertFalse(stack.isShown)

        // the accepted task is still waiting, now to be completed
        Host.run(1500)
        val again = openStack(main)
        val card = again.getTopView()
        assertTrue("Prepare client proposal" in shown(card))
        assertTrue(card.findViewById<View>(R.id.complete_btn).isShown)
        assertFalse(card.findViewById<View>(R.id.attend_btn).isShown)
    }

    @Test
    fun failedAnswersSayPleaseTryAgainAndTheCardStays() {
        val main = signIn()
        val stack = openStack(main)
        // The confirm button is clicked by hand here rather than through vote, because vote ends
        // in swipedAway, which fails the test when the card stays.
        agencyserver.Server.failing += "AMS_Submit_PollSelected"
        tap(stack.getTopView(), "Beach")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(toldToTryAgain())
        assertTrue("Team outing" in shown(stack.getTopView()))
        assertFalse(main.findViewById<View>(R.id.progress_bar).isShown)

        // failing is cleared before each new name, so only one request fails at a time. Here the
        // poll vote succeeds and the event card comes up.
        agencyserver.Server.failing.clear()
        agencyserver.Server.failing += "AMS_Submit_EventSelected"
        vote(stack, "Beach")
        stack.getTopView().findViewById<View>(R.id.attend_btn).performClick()
        assertTrue(toldToTryAgain())
        assertTrue("Team Dinner" in shown(stack.getTopView()))

        agencyserver.Server.failing.clear()
        agencyserver.Server.failing += "AMS_UpdateTaskMember"
        // The two attend answers clear Team Dinner and Quarterly Kick-off, which puts the task
        // card with its complete button on top for the failing update.
        answer(stack, R.id.attend_btn)
        answer(stack, R.id.attend_btn)
        stack.getTopView().findViewById<View>(R.id.complete_btn).performClick()
        assertTrue(toldToTryAgain())
        assertTrue("Monthly report" in shown(stack.getTopView()))
    }

    /**
     * Callers must be signed in on the main screen. The method waits for the pending banner, taps
     * its count to show the stack, and runs the host for 300 before asserting that the stack is
     * shown.
     */
    private fun openStack(main: Activity): CardStackView {
        assertTrue(Host.until { main.findViewById<View>(R.id.pending_event).isShown })
        main.findViewById<View>(R.id.pending_count_layout).performClick()
        Host.run(300)
        val stack = main.findViewById<CardStackView>(R.id.stack)
        assertTrue(stack.isShown)
        return stack
    }

    /** Taps a poll choice on the top card and confirms the vote. */
    private fun vote(stack: CardStackView, choice: String) {
        tap(stack.getTopView(), choice)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        swipedAway(stack)
    }

    /**
     * Use this only for answers that succeed: swipedAway fails the test when the top card stays.
     */
    private fun answer(stack: CardStackView, button: Int) {
        stack.getTopView().findViewById<View>(button).performClick()
        swipedAway(stack)
    }

    /** Waits for the server's answer and the card's swipe. */
    private fun swipedAway(stack: CardStackView) {
        // before is read right after the click. The wait ends when the top card shows different
        // texts or, past the last card, when the stack is no longer shown.
        val before = shown(stack.getTopView())
        assertTrue(Host.until { passTime(50); !stack.isShown || shown(stack.getTopView()) != before })
    }
}
