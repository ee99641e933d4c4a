/*
 * Drives the main screen's chat room list end to end. Each test signs in through AppTest against
 * the in-process agencyserver with its seeded users, groups and messages. The tests then read the
 * screen through ChatAppTest's row helpers. A failure is staged by adding a servlet name to
 * Server.failing before the request, and it shows up as the "please try again" toast. Other users
 * act through Peer socket connections. Checks poll with Host.until because responses arrive on
 * background threads.
 */
package com.elvovik.manage.agency.chat

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.library.rowOf
import com.elvovik.manage.agency.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Jobs 17, 19 and 20: the chat room list, quick voice reply from it, and starting a new chat. */
class ChatListTest : ChatAppTest() {
    @Test
    fun roomListShowsUnreadCountsOnlineUsersAndFilter() {
        // Waiting for the oldest room's last message ensures that the whole list has loaded before
        // the rows are compared.
        val main = signIn()
        assertTrue(waitForText("Welcome to the agency chat!"))
        // newest conversation first, each with the number of messages not read yet
        assertEquals(listOf(
            listOf("Amy Chan", "2019-01-04", "Sure, I will send it today.", "10:02", "2"),
            listOf("Sales Team", "2019-01-03", "Noted, thanks.", "18:05", "2"),
            listOf("Case Submissions", "2019-01-02", "09:10"),
            listOf("All Staff", "2019-01-02", "Welcome to the agency chat!", "09:06", "1")
        ), chatRows(main))

        val online = main.findViewById<RecyclerView>(R.id.online_user_recycler_view)
        // The online strip stays hidden while no one else is connected. peer() returns only after
        // the server lists that user as online, and the strip must then follow.
        assertFalse(online.isShown)
        peer("ben")
        assertTrue(Host.until { rows(online) == listOf(listOf("Ben Wong")) })
        // a second one sits beside the first
        peer("dora")
        // The two are compared as a set, since the order in which they arrive is not checked.
        assertTrue(Host.until { rows(online).toSet() == setOf(listOf("Ben Wong"), listOf("Dora Ho")) })

        // With submit false, the list filters as the user types. "sta" matches only "All Staff"
        // ("Sta"), so the match ignores case. "Sales Team", "Case Submissions" and "Amy Chan" are
        // dropped.
        main.findViewById<SearchView>(R.id.search_bar).setQuery("sta", false)
        assertTrue(Host.until { chatRows(main).map { it[0] } == listOf("All Staff") })

        // an online user's picture opens a chat with them
        rowOf(online, "Ben Wong")!!.findViewById<View>(R.id.icon).performClick()
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertEquals("Ben Wong", title(Host.current!!))
    }

    @Test
    fun failedAgentListIsReportedAndTheRoomsStillShow() {
        // Only the agent list fails. The toast appears, yet the rooms still load and the progress
        // dots end up hidden, so one failed request does not block the others.
        agencyserver.Server.failing += "AMS_GetAgentList"
        val main = signIn()
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertTrue(waitForText("Welcome to the agency chat!"))
        assertTrue(Host.until { !main.findViewById<View>(R.id.progress_bar).isShown })
    }

    @Test
    fun openingARoomClearsOnlyItsUnreadCount() {
        val main = signIn()
        assertTrue(waitForText("Noted, thanks."))
        tap(main.findViewById(R.id.chat_recycler_view), "Sales Team")
        val chat = Host.current!!
        assertTrue(Host.until { messages(chat).any { "Noted, thanks." in it } })
        goBack()
        // Sales Team had 2 unread messages. After it is read, its row loses the count and shows
        // four texts instead of five. Amy Chan's count of 2 stays.
        assertTrue(Host.until { chatRows(main).find { it[0] == "Sales Team" }?.size == 4 })
        assertEquals("2", chatRows(main).find { it[0] == "Amy Chan" }!!.last())
    }

    @Test
    fun voiceReplyFromTheListIsShownAndSent() {
        val main = signIn()
        val amy = peer("amy")
        assertTrue(waitForText("Sure, I will send it today."))
        assertTrue(socketOpen())
        val list = main.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // The row is chosen by its texts, because RecyclerView children are only the laid-out rows
        // and their order is not assumed.
        val voice = (0 until list.childCount).map { list.getChildAt(it) }.first { "Amy Chan" in shown(it) }.findViewById<View>(R.id.voice)

        // the user holds the microphone of Amy's row down
        val t = SystemClock.uptimeMillis()
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Holding the press for 1000 ms of looper time makes it a long press. This opens the
        // speech frame, addressed to the row's person.
        passTime(1000)
        assertTrue(main.findViewById<View>(R.id.speech_to_text_frame).isShown)
        assertEquals("Amy Chan", main.findViewById<TextView>(R.id.message_to).text.toString())

        // the recognizer hears them, then they let go on the microphone
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call me after lunch"))
        })
        // The recognized words fill the editable field before release, so the user sees what will
        // be sent.
        assertEquals("call me after lunch", main.findViewById<EditText>(R.id.speech_to_text).text.toString())
        // The UP event comes 2000 ms after DOWN and ends the hold, which sends the text.
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5f, 5f, 0))

        // The message is first checked on Amy's own connection, which proves it left the device.
        // The list is checked next, where Amy's row rises to the top with the new text.
        assertTrue(Host.until { amy.got().any { it["M_MESSAGE_DTL"].asString == "call me after lunch" } })
        assertTrue(Host.until { chatRows(main)[0].containsAll(listOf("Amy Chan", "call me after lunch")) })
        assertFalse(main.findViewById<View>(R.id.speech_to_text_frame).isShown)
    }

    @Test
    fun voiceReplyThatCannotGoOutOfflineSaysPleaseTryAgain() {
        val main = signIn()
        assertTrue(waitForText("Sure, I will send it today."))
        assertTrue(socketOpen())
        // The connection drops after the socket has opened, so the send on release cannot go out
        // and the retry toast is expected.
        network(false)
        val list = main.findViewById<RecyclerView>(R.id.chat_recycler_view)
        val voice = (0 until list.childCount).map { list.getChildAt(it) }.first { "Amy Chan" in shown(it) }.findViewById<View>(R.id.voice)
        val t = SystemClock.uptimeMillis()
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        passTime(1000)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call me after lunch"))
        })
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(toldToTryAgain())
    }

    @Test
    fun emptyListStartsANewChatWithAPerson() {
        // dora has left every group and has no conversation yet
        synchronized(agencyserver.Server.lock) { agencyserver.Groups.groups.forEach { it.members.remove("dora") } }
        // With no rooms, the list is hidden and the create-chat prompt shows instead.
        val main = signIn("dora", "dora123")
        assertTrue(waitForText(main.getString(R.string.lb_create_chat)))
        assertFalse(main.findViewById<View>(R.id.chat_recycler_view).isShown)

        main.findViewById<View>(R.id.create_chat).performClick()
        assertTrue(Host.until { Host.current is ContactActivity })
        val contacts = Host.current!!
        val people = contacts.findViewById<View>(R.id.fast_scroller_recycler)
        // everyone but dora herself, under their initials
        assertTrue(Host.until { "Ben Wong" in shown(people) })
        // A letter header precedes each new initial. Dora is left out, so "D" is absent as well.
        assertEquals(listOf("A", "Alice Admin", "Amy Chan", "B", "Ben Wong", "C", "Carl Lee", "E", "Eric Lam", "S", "Sally Secretary"), shown(people))
        tap(people, "Ben Wong")
        assertTrue(Host.until { Host.current is ChattingActivity })
        val chat = Host.current!!
        assertEquals("Ben Wong", title(chat))
        assertTrue(socketOpen())
        chat.findViewById<EditText>(R.id.input).setText("Hello Ben")
        chat.findViewById<View>(R.id.send).performClick()
        assertTrue(Host.until { messages(chat).any { "Hello Ben" in it } })

        // The first back goes from the chat to contacts, and the second from contacts to main. The
        // new conversation then heads the room list.
        goBack()
        goBack()
        assertTrue(Host.until { chatRows(main).firstOrNull()?.containsAll(listOf("Ben Wong", "Hello Ben")) == true })
    }

    @Test
    fun groupListOfContactsOpensTheGroupChat() {
        val main = signIn()
        assertTrue(waitForText("Noted, thanks."))
        // The toolbar's add item opens the same contact screen that create_chat does.
        shadowOf(main).clickMenuItem(R.id.action_add_item)
        assertTrue(Host.until { Host.current is ContactActivity })
        val contacts = Host.current!!
        contacts.findViewById<View>(R.id.select_by_group).performClick()
        val groups = contacts.findViewById<RecyclerView>(R.id.group_recycler_view)
        // each of admin's groups with its number of members
        assertTrue(Host.until { rows(groups).size == 3 })
        // Member counts: Sales Team has 5, and the other two groups have 7 each.
        assertEquals(listOf(listOf("Sales Team", "5"), listOf("All Staff", "7"), listOf("Case Submissions", "7")), rows(groups))
        tap(groups, "All Staff")
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertEquals("All Staff", title(Host.current!!))
        assertTrue(waitForText("Welcome to the agency chat!"))
    }

    @Test
    fun chatScreenThatFailsToLoadSaysPleaseTryAgain() {
        // The alert items fail, so the toast shows, yet Amy Chan's room is still on the list for
        // the loop below.
        agencyserver.Server.failing += "AMS_GetMyAlertItems"
        val main = signIn()
        assertTrue(toldToTryAgain())
        assertTrue(Host.until { !main.findViewById<View>(R.id.progress_bar).isShown })

        // each time the list comes to the front again it reloads
        for (servlet in listOf("AMS_GetMainPageDisplay", "AMS_GetChatGroupList")) {
            // failing is cleared on each round, so only one servlet fails at a time. Opening a
            // room and coming back triggers the reload whose failure is checked. The list keeps
            // its earlier rows, with Amy Chan first.
            agencyserver.Server.failing.clear()
            agencyserver.Server.failing += servlet
            tap(main.findViewById(R.id.chat_recycler_view), "Amy Chan")
            assertTrue(Host.until { Host.current is ChattingActivity })
            goBack()
            assertTrue(toldToTryAgain())
            assertTrue(Host.until { !main.findViewById<View>(R.id.progress_bar).isShown })
            assertEquals("Amy Chan", chatRows(main)[0][0])
        }
    }

    @Test
    fun groupRoomOpensOnceTheGroupsLoad() {
        // a new start of the app knows no groups yet
        User.getInstance().groupList.clear()
        agencyserver.Server.failing += "AMS_GetGroupList"
        val main = signIn()
        assertTrue(toldToTryAgain())
        assertTrue(waitForText("Noted, thanks."))
        tap(main.findViewById(R.id.chat_recycler_view), "Sales Team")
        // While no groups are known, tapping a group room shows the toast and stays on the main
        // screen.
        assertTrue(toldToTryAgain())
        assertTrue(Host.current === main)

        agencyserver.Server.failing.clear()
        // The first tap after the failures are cleared is given a second to take effect. The
        // second tap is the one expected to open the room.
        tap(main.findViewById(R.id.chat_recycler_view), "Sales Team")
        Host.run(1000)
        tap(main.findViewById(R.id.chat_recycler_view), "Sales Team")
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertEquals("Sales Team", title(Host.current!!))
    }

    /**
     * Reads the custom toolbar title view rather than Activity.title.
     */
    private fun title(a: Activity) = a.findViewById<TextView>(R.id.toolbar_title).text.toString()
}
