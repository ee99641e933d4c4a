/*
 * Checks the live connection while the main screen is up: a peer's messages must update the chat
 * list, the online-user list and the notifications. Muted rooms must stay silent both over the
 * connection and by push. Mute state sits in default shared preferences under "mute_" plus the
 * peer or group id, written before sign-in.
 */
package com.elvovik.manage.agency.chat

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.firebase.AgencyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 22: the live chat connection while the main screen is shown. */
class LiveConnectionTest : ChatAppTest() {
    @Test
    fun incomingMessageReachesTheListAndANotification() {
        val main = signIn()
        assertTrue(waitForText("Welcome to the agency chat!"))
        val ben = peer("ben")
        val online = main.findViewById<RecyclerView>(R.id.online_user_recycler_view)
        // Ben connecting makes him the only row in the online list.
        assertTrue(Host.until { rows(online) == listOf(listOf("Ben Wong")) })

        ben.say("admin", "Are you free at three?")
        // The top chat row carries the sender's name, the text and an unread count of 1.
        assertTrue(Host.until { chatRows(main).firstOrNull()?.containsAll(listOf("Ben Wong", "Are you free at three?", "1")) == true })
        assertTrue(Host.until { notifications().isNotEmpty() })
        val n = notifications().single()
        assertEquals("Ben Wong", n.title())
        assertEquals("Are you free at three?", n.text())
        assertEquals(LoginActivity::class.java.name, n.opens().component!!.className)
        assertEquals("ben", n.opens().getStringExtra("not_id"))
        // The notification opens LoginActivity with the chat id and "D" for direct, so sign-in can
        // route to the room.
        assertEquals("D", n.opens().getStringExtra("not_is_group"))

        // a group Ben created: its name follows the words
        ben.say("101", "Harbour Front Unit", "G", "N")
        assertTrue(Host.until { notifications().any { it.text() == "created Harbour Front Unit" } })

        // Ben leaves: off the online list
        ben.close()
        // With Ben gone the online list hides, as he was its only entry.
        assertTrue(Host.until { !online.isShown })
    }

    @Test
    fun mutedRoomsAndOwnGroupMessagesRaiseNoNotification() {
        // the user has muted Ben and the Sales Team
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putBoolean("mute_ben", true).putBoolean("mute_101", true).apply()
        val main = signIn()
        assertTrue(waitForText("Welcome to the agency chat!"))
        val ben = peer("ben")
        val amy = peer("amy")
        assertTrue(socketOpen())
        ben.say("admin", "muted hello")
        amy.say("101", "muted team news", "G")
        peer("admin").say("102", "my own news", "G")
        // From muted Ben, to muted group 101, the user's own group message as admin, and one
        // unmuted message from Amy.
        amy.say("admin", "not muted")
        assertTrue(Host.until { chatRows(main).any { "not muted" in it } })
        assertTrue(Host.until { notifications().isNotEmpty() })
        // The pause lets late notifications from the earlier messages surface before checking that
        // only Amy's exists.
        Host.run(500)
        assertEquals(listOf("Amy Chan"), notifications().map { it.title() })

        // by push the same: a muted room's message is dropped
        val push = Robolectric.buildService(AgencyFirebaseMessagingService::class.java).create().get()
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "message")
            putString("message", JsonObject().apply {
                addProperty("M_MESSAGE_FROM", "amy"); addProperty("M_MESSAGE_TO", "101"); addProperty("M_GROUP_DIRECT_FLAG", "G")
                addProperty("M_GROUP_ID", "101"); addProperty("M_MESSAGE_DTL", "pushed team news"); addProperty("M_MESSAGE_FROM_DESC", "Amy Chan")
                addProperty("company_id", "DEMO"); addProperty("userkey", "admin")
            }.toString())
        }))
        // Still one notification: the push to muted group 101 adds none.
        assertEquals(1, notifications().size)
    }
}
