/*
 * Feeds push payloads straight into AgencyFirebaseMessagingService.onMessageReceived and checks
 * the notifications it posts. It also checks the unread counters kept in default shared
 * preferences and where a tapped notification leads after signInFrom. chat() builds message
 * payloads and reminder() builds poll, task, event and schedule logs. push() puts the type under
 * "type" and the JSON under "message" for chats, or else under the type's own name. Most pushes go
 * to one lazily built service, while newService() gives a fresh instance per message.
 */
package com.elvovik.manage.agency.chat

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.EventDetailActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.PollDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.TaskDetailActivity
import com.elvovik.manage.agency.firebase.AgencyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** Jobs 23 and 24: push notifications, and the item a tapped notification opens after sign-in. */
class NotificationTest : ChatAppTest() {
    @Test
    fun pushesBecomeNotificationsThatOpenLogin() {
        push("message", chat("amy", "admin", "D", "Lunch today?"))
        val n = notifications().single()
        assertEquals("Amy Chan", n.title())
        assertEquals("Lunch today?", n.text())
        assertEquals(LoginActivity::class.java.name, n.opens().component!!.className)
        assertEquals("amy", n.opens().getStringExtra("not_id"))
        assertEquals("D", n.opens().getStringExtra("not_is_group"))
        // One direct message raises the total kept per company and user, here DEMO and admin, to
        // 1.
        assertEquals(1, prefs().getInt("DEMO_admin_total_unread_count", 0))

        // reminders, one of each kind
        for ((type, logType, ref, flag, text) in listOf(
            listOf("poll", "P", "501", "go_to_poll", "Poll will end in"),
            listOf("task", "T", "602", "go_to_task", "You are invited to a new task"),
            listOf("event", "E", "401", "go_to_event", "Event will start in"),
            listOf("log", "S", "", "go_to_schedule", "Schedule will start in")
        )) {
            push(type, reminder(logType, ref, "Title $logType"))
            val r = notifications().last()
            assertEquals("Reminder - Title $logType", r.title())
            // Only the opening phrase is fixed; the rest of the text depends on the reminder's
            // times.
            assertTrue(r.text(), r.text().startsWith(text))
            assertTrue(r.opens().getBooleanExtra(flag, false))
            // The opening intent carries its screen's boolean flag and the reference id, which is
            // empty for the schedule log.
            assertEquals(ref, r.opens().getStringExtra("reference_id"))
        }
        // Each of the four reminders adds one to unread_log.
        assertEquals(4, prefs().getInt("unread_log", 0))
    }

    @Test
    fun eachPushKeepsItsNotificationWhenTheServiceIsMadeAnew() {
        // the push host makes the service anew for each message, as it usually does
        push("message", chat("amy", "admin", "D", "Lunch today?"), newService())
        push("message", chat("ben", "admin", "D", "Running late"), newService())
        // Both notifications remain, each with its own text and not_id, so a fresh service
        // instance must not replace or mix up the earlier one.
        assertEquals(setOf("Lunch today?" to "amy", "Running late" to "ben"), notifications().map { it.text() to it.opens().getStringExtra("not_id") }.toSet())
    }

    @Test
    fun tappedNotificationOpensItsItemAfterSignIn() {
        push("message", chat("amy", "admin", "D", "Lunch today?"))
        signInFrom(notifications().last())
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertEquals("Amy Chan", title())

        // once signed in, LoginActivity signs in again by itself
        push("message", chat("ben", "101", "G", "Team news"))
        signInFrom(notifications().last())
        assertTrue(Host.until { Host.current is ChattingActivity && title() == "Sales Team" })

        push("event", reminder("E", "401", "Quarterly Kick-off"))
        signInFrom(notifications().last())
        assertTrue(Host.until { Host.current is EventDetailActivity })
        assertTrue(waitForText("Quarterly Kick-off"))

        push("poll", reminder("P", "501", "Team outing"))
        signInFrom(notifications().last())
        assertTrue(Host.until { Host.current is PollDetailActivity })
        assertTrue(waitForText("Team outing"))

        push("task", reminder("T", "602", "Monthly report"))
        signInFrom(notifications().last())
        assertTrue(Host.until { Host.current is TaskDetailActivity })
        assertTrue(waitForText("Monthly report"))

        push("log", reminder("S", "", "Visit"))
        signInFrom(notifications().last())
        // A schedule reminder opens MainActivity on its schedule page rather than a detail screen.
        assertTrue(Host.until { Host.current is MainActivity && title() == Host.app.getString(R.string.schedule) })
    }

    @Test
    fun notificationOfAGoneItemSaysNotFound() {
        // Every item uses reference 999; the entries mix String and Int, so each is cast back.
        for ((type, logType, message) in listOf(
            listOf("event", "E", R.string.no_event), listOf("poll", "P", R.string.no_poll), listOf("task", "T", R.string.no_task)
        )) {
            push(type as String, reminder(logType as String, "999", "Gone"))
            signInFrom(notifications().last())
            val expected = Host.app.getString(message as Int)
            // MainActivity shows a dialog whose title is the matching not-found text, and OK
            // closes it before the next kind.
            assertTrue(Host.until { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<TextView>(R.id.alert_title)?.text.toString() == expected } == true })
            assertTrue(Host.current is MainActivity)
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ok).performClick()
        }
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(Host.app)

    private fun title() = Host.current!!.findViewById<TextView>(R.id.toolbar_title).text.toString()

    /**
     * Each call builds and creates a separate service instance.
     */
    private fun newService() = Robolectric.buildService(AgencyFirebaseMessagingService::class.java).create().get()

    /** The push service, which the push host keeps while the app's process lives. */
    private val service by lazy { newService() }

    /** Hands the push service a message, as the push host does. */
    private fun push(type: String, payload: String, service: AgencyFirebaseMessagingService = this.service) {
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("type", type); putString(if (type == "message") "message" else type, payload) }))
    }

    private fun chat(from: String, to: String, flag: String, text: String) = JsonObject().apply {
        addProperty("M_MESSAGE_FROM", from); addProperty("M_MESSAGE_TO", to); addProperty("M_GROUP_DIRECT_FLAG", flag)
        // M_GROUP_ID holds the recipient only for group messages; the display name covers only amy
        // and ben.
        addProperty("M_GROUP_ID", if (flag == "G") to else ""); addProperty("M_MESSAGE_DTL", text); addProperty("M_FILE_TYPE", "")
        addProperty("M_MESSAGE_FROM_DESC", if (from == "amy") "Amy Chan" else "Ben Wong"); addProperty("company_id", "DEMO"); addProperty("userkey", "admin")
    }.toString()

    private fun reminder(type: String, ref: String, title: String) = JsonObject().apply {
        addProperty("M_LOG_TYPE", type); addProperty("M_REFERENCE_ID", ref); addProperty("M_LOG_TITLE", title)
        // Fixed sent, start and end times for every reminder.
        addProperty("M_LOG_SENT_TIME", "2030-01-01 09:00:00.0"); addProperty("M_REFERENCE_START_TIME", "2030-01-03 10:00:00.0")
        addProperty("M_REFERENCE_END_TIME", "2030-01-05 18:00:00.0")
    }.toString()
}
