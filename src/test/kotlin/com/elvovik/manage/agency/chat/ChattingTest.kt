/*
 * Drives the chat room end to end, checking sending, receiving, attachments, paging, search,
 * deletion, likes, the chatbot, voice clips and the retry prompt on failure. Each test signs in
 * and gets peer handles: got() lists the JSON each peer received and say() posts as that peer. It
 * then reaches a ChattingActivity through openRoom, openSubmission or openChatbot and reads rows
 * through messages(), which gives the texts of each bubble. Failures are injected by adding action
 * names to agencyserver.Server.failing, and names stay there until cleared, so the order of adds
 * and clears decides which loads fail. network() switches connectivity off and on, and
 * toldToTryAgain() checks the prompt that follows.
 */
package com.elvovik.manage.agency.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.SystemClock
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.net.URL

/** Job 18: the chat room. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChattingTest : ChatAppTest() {
    @Test
    fun groupMessageIsStoredAndRelayed() {
        val main = signIn()
        val ben = peer("ben")
        val chat = openRoom(main, "Sales Team")
        // The toolbar shows the room name, and the history already holds a team meeting message
        // before anything is sent.
        assertEquals("Sales Team", chat.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertTrue(messages(chat).any { "Team meeting on Monday at 10:00." in it })

        send(chat, "Meeting moved to 11:00")
        // M_MESSAGE_DTL carries a message's text in the JSON the peer received, so this confirms
        // the server relayed the send to Ben.
        assertTrue(Host.until { ben.got().any { it["M_MESSAGE_DTL"].asString == "Meeting moved to 11:00" } })
        assertTrue(Host.until { "Meeting moved to 11:00" in messages(chat).last() })
        // The input is emptied once a send goes out; the offline test checks the opposite, that an
        // unsent text stays in the box.
        assertEquals("", chat.findViewById<EditText>(R.id.input).text.toString())

        // Group "101" with flag "G" posts to the room; the row lists the sender's display name
        // beside the text.
        ben.say("101", "Fine by me", "G")
        assertTrue(Host.until { messages(chat).last().containsAll(listOf("Ben Wong", "Fine by me")) })

        // the server keeps both: the room opened again shows them
        goBack()
        // Reopening loads history again, so both lines must have been stored by the server, not
        // only delivered live.
        val again = openRoom(main, "Sales Team")
        val texts = messages(again).flatten()
        assertTrue(texts.containsAll(listOf("Meeting moved to 11:00", "Fine by me")))
    }

    @Test
    fun photoAndDocumentAreUploadedAndSent() {
        val main = signIn()
        val amy = peer("amy")
        val chat = openRoom(main, "Amy Chan")

        // a picture with a caption
        chat.findViewById<EditText>(R.id.input).setText("Our booth")
        chat.findViewById<View>(R.id.photo).performClick()
        Host.run(200)
        // Host.external records each external intent the app starts; the photo button must start a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, Host.external.last().intent.action)
        // The picked item is the 64x64 red PNG from redPicture, handed back as a successful
        // result.
        Host.answer(Activity.RESULT_OK, Intent().setData(pickable("booth.png", redPicture())))
        // M_FILE_TYPE "P" marks a photo, and the caption typed beforehand travels as the message
        // text.
        assertTrue(Host.until { amy.got().any { it["M_FILE_TYPE"].asString == "P" } })
        assertEquals("Our booth", amy.got().last()["M_MESSAGE_DTL"].asString)
        assertTrue(Host.until { "Our booth" in messages(chat).last() })
        val list = chat.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // Child 0 holds the newest message, since the paging test reaches the oldest at the last
        // position; its photo must show red at the centre once loaded.
        assertTrue(Host.until { isRed(list.getChildAt(0).findViewById(R.id.photo)) })

        // a document goes by its name
        val pdf = "%PDF-1.4 plan for next year".toByteArray()
        chat.findViewById<View>(R.id.document).performClick()
        Host.run(200)
        Host.answer(Activity.RESULT_OK, Intent().setData(pickable("plan.pdf", pdf)))
        // Documents use M_FILE_TYPE "D" with the file name as the text, and the bytes fetched back
        // from M_FILE_URL must equal the picked ones.
        assertTrue(Host.until { amy.got().any { it["M_FILE_TYPE"].asString == "D" } })
        val doc = amy.got().last()
        assertEquals("plan.pdf", doc["M_MESSAGE_DTL"].asString)
        assertArrayEquals(pdf, URL(doc["M_FILE_URL"].asString).readBytes())
        assertTrue(Host.until { "plan.pdf" in messages(chat).last() })
    }

    @Test
    fun documentTheServerNoLongerHasIsReportedNotOpened() {
        // Posted before sign-in so it is part of the history the room loads; the server does not
        // serve this file.
        peer("amy").say("admin", "old-plan.pdf", fileType = "D", url = "http://x.elvovik.com/files/gone/old-plan.pdf")
        val main = signIn()
        val chat = openRoom(main, "Amy Chan")
        tap(chat.findViewById(R.id.chat_recycler_view), "old-plan.pdf")
        // The tap must toast the retry text, start no viewing intent and leave the latest dialog
        // closed.
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertTrue(Host.external.none { it.intent.action == Intent.ACTION_VIEW })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun olderMessagesLoadWhenScrolledToTheTop() {
        val amy = peer("amy")
        // 25 notes on top of the room's earlier messages, so with the first page at 20 rows the
        // monthly-report message is not loaded.
        for (i in 1..25) amy.say("admin", "note $i")
        val main = signIn()
        val chat = openRoom(main, "Amy Chan")
        assertTrue("note 25" in messages(chat).last())
        val list = chat.findViewById<RecyclerView>(R.id.chat_recycler_view)
        assertEquals(20, list.adapter!!.itemCount)
        assertFalse(waitForText("Hi Amy, please send me the monthly report.", 500))

        // the user scrolls up to the oldest message loaded, and the page before it comes
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Scrolling to the last position, the oldest loaded, fetches the page before it: 27 is the
        // 20 shown plus the 7 older messages left.
        assertTrue(Host.until { list.adapter!!.itemCount == 27 })
        // Position 26 is now the oldest row, where the monthly-report message must be rendered.
        list.scrollToPosition(26)
        assertTrue(waitForText("Hi Amy, please send me the monthly report."))
    }

    @Test
    fun searchJumpsToAnOlderMessage() {
        val amy = peer("amy")
        for (i in 1..25) amy.say("admin", "note $i")
        val main = signIn()
        val chat = openRoom(main, "Amy Chan")
        // The search menu item reveals search_text, and the search runs on the keyboard's search
        // action, not on typing.
        shadowOf(chat).clickMenuItem(R.id.action_search)
        val search = chat.findViewById<EditText>(R.id.search_text)
        assertTrue(search.isShown)
        search.setText("monthly report")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitForText("Hi Amy, please send me the monthly report."))
    }

    @Test
    fun deletedMessageShowsAsDeletedForBoth() {
        val main = signIn()
        val amy = peer("amy")
        val chat = openRoom(main, "Amy Chan")
        var bubble: View = viewWithText(chat.findViewById(R.id.chat_recycler_view), "Hi Amy, please send me the monthly report.")!!
        // Walks up from the text view to its outgoing bubble, where the long click that deletes is
        // dispatched.
        while (bubble.id != R.id.outgoing_layout_bubble) bubble = bubble.parent as View
        bubble.performLongClick()

        val deleted = chat.getString(R.string.msg_delete)
        // The bubble's text is replaced by the msg_delete string rather than the row being
        // removed, and the peer gets a DELMSG event.
        assertTrue(Host.until { messages(chat).any { deleted in it } })
        assertFalse(messages(chat).flatten().contains("Hi Amy, please send me the monthly report."))
        assertTrue(Host.until { amy.got("DELMSG").isNotEmpty() })

        goBack()
        val again = openRoom(main, "Amy Chan")
        // The reopened room still shows the deleted marker, so the deletion was stored by the
        // server.
        assertEquals(deleted, messages(again)[0].last())
    }

    @Test
    fun likedSubmissionCountsTheLike() {
        val main = signIn()
        val chat = openSubmission(main)
        // Amy's submission with its figures and no likes yet
        assertTrue(messages(chat).last().containsAll(listOf("Amy Chan", "AFYP: 1200  ", "0")))
        val list = chat.findViewById<RecyclerView>(R.id.chat_recycler_view)
        list.getChildAt(0).findViewById<ImageView>(R.id.like).performClick()
        assertTrue(Host.until { messages(chat).last().last() == "1" })
        // a like is counted once
        list.getChildAt(0).findViewById<ImageView>(R.id.like).performClick()
        Host.run(1000)

        goBack()
        val again = openRoom(main, "Case Submissions")
        assertEquals("1", messages(again).last().last())
    }

    @Test
    fun chatbotOffersOptionsAndAnswersTheChosenOne() {
        val main = signIn()
        assertTrue(waitForText("Welcome to the agency chat!"))
        val chat = openChatbot(main)
        val options = chat.findViewById<RecyclerView>(R.id.option_recycler_view)
        assertTrue(Host.until { rows(options).size == 3 })
        // The chatbot's top level has three numbered options.
        assertEquals(listOf(listOf("1. Office hours"), listOf("2. Submitting a case"), listOf("3. Contact the admin")), rows(options))
        assertTrue(socketOpen())

        // Choosing an option posts its question as a message and replaces the options with that
        // option's own two.
        tap(options, "2. Submitting a case")
        assertTrue(Host.until { messages(chat).any { "What would you like to know about submitting a case?" in it } })
        assertTrue(Host.until { rows(options) == listOf(listOf("1. How to submit"), listOf("2. Deadline")) })
    }

    @Test
    fun aRoomWhoseHistoryOrMembersFailToLoadSaysPleaseTryAgain() {
        val main = signIn()
        assertTrue(Host.until { chatRows(main).any { it[0] == "Sales Team" } })
        agencyserver.Server.failing += "AMS_GetChatMessage"
        tap(main.findViewById(R.id.chat_recycler_view), "Sales Team")
        // The room still opens when its history fails to load.
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertTrue(toldToTryAgain())
        goBack()

        agencyserver.Server.failing.clear()
        // The earlier failure is cleared so only the member list fails; openRoom still succeeds
        // because history loads.
        agencyserver.Server.failing += "AMS_GetGroupMemberList"
        val chat = openRoom(main, "Sales Team")
        assertTrue(toldToTryAgain())

        // back in the room from its files, the newest message does not come
        agencyserver.Server.failing += "AMS_GetChatMessage"
        shadowOf(chat).clickMenuItem(R.id.action_file)
        Host.run(500)
        goBack()
        assertTrue(toldToTryAgain())
    }

    @Test
    fun photoUploadAndSearchThatFailSayPleaseTryAgain() {
        val main = signIn()
        val chat = openRoom(main, "Amy Chan")
        // Both the attachment upload and the search fail from here on.
        agencyserver.Server.failing += listOf("AMS_MessageAttachment", "AMS_GetChatMessageBySearch")
        chat.findViewById<EditText>(R.id.input).setText("Our booth")
        chat.findViewById<View>(R.id.photo).performClick()
        Host.run(200)
        Host.answer(Activity.RESULT_OK, Intent().setData(pickable("booth.png", redPicture())))
        assertTrue(toldToTryAgain())
        // The upload's dialog is gone and the caption stays in the input for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Our booth", chat.findViewById<EditText>(R.id.input).text.toString())

        shadowOf(chat).clickMenuItem(R.id.action_search)
        val search = chat.findViewById<EditText>(R.id.search_text)
        search.setText("monthly report")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(toldToTryAgain())
    }

    @Test
    fun whatCannotGoOutOfflineStaysToBeSentAgain() {
        val main = signIn()
        val amy = peer("amy")
        val chat = openRoom(main, "Amy Chan")
        network(false)
        send(chat, "Call me back")
        assertTrue(toldToTryAgain())
        // The text stays in the input so the same send can be tried again.
        assertEquals("Call me back", chat.findViewById<EditText>(R.id.input).text.toString())
        var bubble: View = viewWithText(chat.findViewById(R.id.chat_recycler_view), "Hi Amy, please send me the monthly report.")!!
        while (bubble.id != R.id.outgoing_layout_bubble) bubble = bubble.parent as View
        bubble.performLongClick()
        assertTrue(toldToTryAgain())

        // Once the connection is back, pressing send again delivers the kept text and then empties
        // the input.
        network(true)
        assertTrue(socketOpen())
        chat.findViewById<View>(R.id.send).performClick()
        assertTrue(Host.until { amy.got().any { it["M_MESSAGE_DTL"].asString == "Call me back" } })
        assertTrue(Host.until { chat.findViewById<EditText>(R.id.input).text.isEmpty() })
    }

    @Test
    fun chatbotThatCannotBeReachedSaysPleaseTryAgain() {
        val main = signIn()
        assertTrue(waitForText("Welcome to the agency chat!"))
        agencyserver.Server.failing += "AMS_GetChatLibrary"
        openChatbot(main)
        assertTrue(toldToTryAgain())
        goBack()

        agencyserver.Server.failing.clear()
        val chat = openChatbot(main)
        val options = chat.findViewById<RecyclerView>(R.id.option_recycler_view)
        assertTrue(Host.until { rows(options).size == 3 })
        assertTrue(socketOpen())
        // The options have loaded before the network drops, so choosing one fails to go out.
        network(false)
        tap(options, "2. Submitting a case")
        assertTrue(toldToTryAgain())
    }

    @Test
    fun aLikeThatFailsSaysPleaseTryAgain() {
        val main = signIn()
        val chat = openSubmission(main)
        agencyserver.Server.failing += "AMS_AddLikeToMessageNow"
        chat.findViewById<RecyclerView>(R.id.chat_recycler_view).getChildAt(0).findViewById<ImageView>(R.id.like).performClick()
        assertTrue(toldToTryAgain())
        // The count stays at 0 after the failed like.
        assertEquals("0", messages(chat).last().last())
    }

    /** Amy's app posts her submission to the case group, as its Submit screen does, and the user opens that room. */
    private fun openSubmission(main: Activity): Activity {
        val amy = peer("amy")
        assertTrue(waitForText("Welcome to the agency chat!"))
        // Six figures at 0 plus AFYP 1200, the agent, year and month, posted to CASE_GROUP with
        // flags "G" and "S".
        amy.say("CASE_GROUP", JsonObject().apply {
            for (k in listOf("M_FYP", "M_HNP", "M_RECRUIT", "M_FYC", "M_CASE", "M_AFYC")) addProperty(k, "0")
            addProperty("M_AFYP", "1200"); addProperty("M_AGENT", "amy"); addProperty("M_YEAR", "2019"); addProperty("M_MONTH", "1")
        }.toString(), "G", "S")
        // Waits until Case Submissions is the top row of the main list.
        assertTrue(Host.until { chatRows(main).firstOrNull()?.get(0) == "Case Submissions" })
        return openRoom(main, "Case Submissions")
    }

    /** Opens the AI chatbot from the drawer. */
    private fun openChatbot(main: Activity): Activity {
        // the slide starts the drawer's state change, when the app fills the drawer; it is ended at once
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        Host.run(100)
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        Host.run(300)
        // The drawer's list holds an entry labelled with the ai string.
        tap(main.findViewById(R.id.nav_bar_recycler_view), main.getString(R.string.ai))
        assertTrue(Host.until { Host.current is ChattingActivity })
        return Host.current!!
    }

    @Test
    fun voiceMessagesLoadWithoutHoldingTheScreenAndStopWithIt() {
        // each clip takes two seconds to load, as over a slow network
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 2000) }
        val players = ArrayList<MediaPlayer>()
        // Every MediaPlayer the app creates is collected so its shadow state can be checked.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Voice clips use M_FILE_TYPE "A" with an empty text.
        peer("amy").say("admin", "", fileType = "A", url = "https://x.elvovik.com/files/voice/amy.m4a")
        // and one the user recorded on another phone
        peer("admin").say("amy", "", fileType = "A", url = "https://x.elvovik.com/files/voice/admin.m4a")
        val chat = openRoom(signIn(), "Amy Chan")
        val list = chat.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // One play button per voice row: one clip from Amy and one from the user.
        val plays = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.play_pause_button) }
        assertEquals(2, plays.size)

        // the taps come back at once, and the clips play when loaded
        val tapped = SystemClock.uptimeMillis()
        plays.forEach { it.performClick() }
        // Both clicks must return before a clip's 2-second load could finish, so preparing a clip
        // does not hold the click.
        assertTrue(SystemClock.uptimeMillis() - tapped < 2000)
        // Once the 2000 ms load time has passed, both players must be started.
        passTime(2000)
        assertEquals(2, players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })

        // leaving the chat stops them
        goBack()
        assertTrue(players.none { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
    }

    /** Taps a room in the list and waits for its history and the connection. */
    private fun openRoom(main: Activity, name: String): Activity {
        assertTrue(Host.until { chatRows(main).any { it[0] == name } })
        tap(main.findViewById(R.id.chat_recycler_view), name)
        assertTrue(Host.until { Host.current is ChattingActivity })
        val chat = Host.current!!
        // openRoom needs at least one message row, so it only suits rooms with history.
        assertTrue(Host.until { messages(chat).isNotEmpty() })
        assertTrue(socketOpen())
        return chat
    }

    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.input).setText(text)
        chat.findViewById<View>(R.id.send).performClick()
    }

    private fun redPicture(): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.RED)
        // Returns the bitmap as PNG bytes, the form a picked image file would have.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun isRed(view: ImageView?): Boolean {
        // False when the view is missing or its drawable is not a BitmapDrawable, as before the
        // photo loads, so the wait keeps polling.
        val b = (view?.drawable as? BitmapDrawable)?.bitmap ?: return false
        val c = b.getPixel(b.width / 2, b.height / 2)
        // Only the centre pixel is sampled, and some colour shift is allowed: pure red 255, 0, 0
        // passes, while a grey of 128 fails on red.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60
    }
}
