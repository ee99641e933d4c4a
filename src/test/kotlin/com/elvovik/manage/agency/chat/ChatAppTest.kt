package com.elvovik.manage.agency.chat

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocketFactory

/** Another seeded user's chat connection to the server stand-in, opened the way their app opens it. */
class Peer(val user: String) : WebSocketClient(URI("wss://chat.example:8080/x/ams/chat/DEMO")) {
    val frames = CopyOnWriteArrayList<JsonObject>()

    init {
        setSocket(SSLSocketFactory.getDefault().createSocket())
    }

    override fun onOpen(handshake: ServerHandshake) {
        send(JsonObject().apply { addProperty("M_PROC_TYPE", "CHECKONLINE"); addProperty("company_id", "DEMO"); addProperty("login_name", user) }.toString())
    }

    override fun onMessage(s: String) {
        frames += JsonParser().parse(s).asJsonObject
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {}

    override fun onError(e: Exception) {}

    /** Sends a chat message as the user's app does: to a person ("D") or to a group ("G"), a file by its [url]. */
    fun say(to: String, text: String, flag: String = "D", fileType: String = "", url: String = "") = send(JsonObject().apply {
        addProperty("M_PROC_TYPE", "message"); addProperty("company_id", "DEMO"); addProperty("M_MESSAGE_FROM", user)
        addProperty("M_MESSAGE_TO", to); addProperty("M_MESSAGE_DTL", text); addProperty("M_GROUP_DIRECT_FLAG", flag)
        addProperty("M_GROUP_ID", if (flag == "G") to else ""); addProperty("M_FILE_TYPE", fileType)
        addProperty("M_FILE_FLAG", "N"); addProperty("M_FILE_URL", url)
    }.toString())

    /** The messages (type "message" or "DELMSG") that reached this user. */
    fun got(type: String = "message"): List<JsonObject> = frames.filter { it["type"].asString == type }.map { it.getAsJsonObject("message") }

    /** Whether the latest online list this user got holds [who]. */
    fun seesOnline(who: String): Boolean = frames.lastOrNull { it["type"].asString == "onlineUser" }?.get("users")?.asString?.split(",")?.contains(who) == true
}

/** Steps the chat jobs share: other users' connections, reading lists on screen, time passing on the device. */
abstract class ChatAppTest : AppTest() {
    private val peers = ArrayList<Peer>()

    @After
    fun closePeers() = peers.forEach { it.close() }

    /** [user] opens the app elsewhere: connected and announced online. */
    fun peer(user: String): Peer = Peer(user).also {
        peers += it
        it.connectBlocking()
        Host.until { it.seesOnline(user) }
    }

    /** The texts a view shows, in layout order. */
    fun shown(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (!v.isShown) return out
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) shown(v.getChildAt(i), out)
        return out
    }

    /** The rows a list shows, each as its texts. */
    fun rows(list: RecyclerView): List<List<String>> = (0 until list.childCount).map { shown(list.getChildAt(it)) }.filter { it.isNotEmpty() }

    /** The chat room list's rows on the main screen. */
    fun chatRows(main: Activity): List<List<String>> = rows(main.findViewById(R.id.chat_recycler_view))

    /** The messages of the open chat room on screen, as they read top to bottom (the newest last; the list runs bottom-up). */
    fun messages(chat: Activity): List<List<String>> = rows(chat.findViewById(R.id.chat_recycler_view)).reversed()

    /** The view showing exactly [text] inside [root], if shown. */
    fun viewWithText(root: View, text: String): TextView? {
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps what shows [text]: the view itself or the row around it that takes the tap. */
    fun tap(root: View, text: String) {
        var v: View = viewWithText(root, text) ?: throw AssertionError("\"$text\" is not on screen: ${shown(root)}")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        Host.run(300)
    }

    /** Lets [ms] of the device's own time pass (animations, delayed posts, long presses). */
    fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits until the app's chat connection is open, as a user waits for the screen to be ready. */
    fun socketOpen(): Boolean = Host.until { AgencyWebSocketService.mWebSocketClient?.isOpen == true }

    /** The system's connectivity change, as it is broadcast. */
    fun network(on: Boolean) {
        val info = ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        )
        shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (on) info else null)
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on))
        Host.run(500)
    }

    /** Back from the current screen: it finishes and the one under it comes to the front again. */
    fun goBack(): Activity {
        Host.current!!.onBackPressed()
        Host.run(1500)
        return Host.current!!
    }

    /** A file the user keeps in Download, as a document picker hands it back (content://). */
    fun pickable(name: String, bytes: ByteArray): Uri {
        val dir = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        val file = File(dir, name).apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(Host.app, "com.elvovik.manage.agency.fileprovider", file)
        return uri
    }

    /** The notifications the app has posted. */
    fun notifications(): List<Notification> = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications

    fun Notification.title(): String = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    fun Notification.text(): String = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The screen tapping the notification opens, with its extras. */
    fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    /** Taps a notification: LoginActivity opens with its extras, signs in (again by itself once signed in) and passes them on. */
    fun signInFrom(notification: Notification, user: String = "admin", password: String = "admin123"): Activity {
        val signedIn = PreferenceManager.getDefaultSharedPreferences(Host.app).getBoolean("login", false)
        val login = Host.launch(LoginActivity::class.java, notification.opens())
        if (!signedIn) submit(login, "DEMO", user, password)
        Host.until { Host.current !is LoginActivity }
        Host.run(1000)
        return Host.current!!
    }
}
