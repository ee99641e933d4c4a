/*
 * Keeps one WebSocket chat connection open while the service is bound, and turns incoming server
 * frames into local broadcasts and notifications. Binding registers a receiver for network-state
 * broadcasts and starts connectWebSocket on a background thread. That receiver then reconnects or
 * closes the socket as the network comes and goes, and unbinding unregisters it and closes the
 * socket. The client lives in the companion object, so every instance shares it, and it is reused
 * unless it has reached CLOSED. Each frame is routed by its "type" field to online-user,
 * new-message or deletion handling, and qualifying new messages raise a notification and bump an
 * unread badge count.
 */
package com.elvovik.manage.agency.websocket

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.os.Binder
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.ChatOption
import com.elvovik.manage.agency.model.User

import java.net.URI
import java.net.URISyntaxException
import java.util.Date
import javax.net.ssl.SSLSocketFactory

import me.leolin.shortcutbadger.ShortcutBadger

import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft_17
import org.java_websocket.handshake.ServerHandshake
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class AgencyWebSocketService : Service() {
    private val mBinder = WebSocketsBinder()

    /**
     * Handed to bound clients so they can call this service instance directly.
     */
    inner class WebSocketsBinder : Binder() {
        val service: AgencyWebSocketService
            get() = this@AgencyWebSocketService
    }

    /**
     * The receiver is registered before connecting so that later connectivity changes reach it.
     * The first connect runs through doAsync, off the calling thread.
     */
    override fun onBind(intent: Intent): IBinder {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter(ACTION_NETWORK_STATE_CHANGED))
        doAsync{
            connectWebSocket()
        }
        return mBinder
    }

    // Handling Network State Changes
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val networkOn = intent.getBooleanExtra(ACTION_NETWORK_STATE_CHANGED, false)

            if (networkOn) {
                connectWebSocket()
            } else {
                stopSocket()
            }
        }
    }

    /**
     * Returning false means no onRebind is requested, so a later bind goes through onBind again
     * and re-registers the receiver.
     */
    override fun onUnbind(intent: Intent): Boolean {
        //Unregister network state receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        //Close WebSocket
        stopSocket()
        return false
    }

    /**
     * Closing and nulling together let connectWebSocket build a fresh client next time.
     */
    private fun stopSocket() {
        if (mWebSocketClient != null) {
            mWebSocketClient!!.close()
            mWebSocketClient = null
        }
    }

    /**
     * Builds the server URI from WS_URL plus the trimmed company code. It creates and connects a
     * client only when none exists or the previous one is CLOSED. A client that is still
     * connecting or open is left alone, so repeated network-up broadcasts don't open duplicate
     * connections. A malformed URI ends the call without touching the existing client.
     */
    private fun connectWebSocket() {
        val uri: URI
        println("uri = "+ WS_URL + User.getInstance().companyCode.trim())

        try {
            uri = URI(WS_URL + User.getInstance().companyCode.trim())
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            return
        }
        // A closed client is discarded so that a new one is built below.
        if (mWebSocketClient?.readyState == WebSocket.READYSTATE.CLOSED) {
            mWebSocketClient = null
        }
        if (mWebSocketClient == null) {
            mWebSocketClient = object : WebSocketClient(uri, Draft_17()) {
                // After the handshake, this user announces itself to the server with a CHECKONLINE
                // request carrying the company code and login name.
                override fun onOpen(serverHandshake: ServerHandshake) {
                    println("onOpen " + User.getInstance().companyCode + " " + User.getInstance().username)
                    val jsonObj = JSONObject()

                    jsonObj.put("M_PROC_TYPE", "CHECKONLINE")
                    jsonObj.put("company_id", User.getInstance().companyCode)
                    jsonObj.put("token", "")
                    jsonObj.put("phone_type", "")
                    jsonObj.put("login_name", User.getInstance().username)
                    mWebSocketClient!!.send(jsonObj.toString())

                }

                // Any parsing or broadcast failure in this handler is caught at the bottom and
                // only printed, so a bad frame is dropped without closing the socket.
                override fun onMessage(message: String) {
                    println("websocket received: $message")
                    try {
                        var prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        val msgTypeGet = JSONObject(message).get("type")
                        //for message
                        if (msgTypeGet.equals("onlineUser")) {

                            // Users arrive as one comma-separated string. For example, "a,,b,"
                            // yields a and b, because empty pieces from doubled or trailing commas
                            // are skipped. The set is stored in preferences, and the ordered list
                            // goes to REQUEST_ONLINE listeners.
                            val onLineUserSet = LinkedHashSet<String>()
                            val onlineUserList = ArrayList<String>()
                            val onlineUser = JSONObject(message).get("users").toString()
                            val users = onlineUser.split(",")
                            for (user in users) {
                                if (user != "") {
                                    onLineUserSet.add(user)
                                    onlineUserList.add(user)
                                }
                            }

                            prefs.edit().putStringSet("online_users", onLineUserSet).apply()

                            onLineUserSet.clear()

                            val instanceBroadcast = LocalBroadcastManager.getInstance(baseContext)
                            val onlineReq = Intent("REQUEST_ONLINE")

                            onlineReq.putStringArrayListExtra("online_users",onlineUserList)
                            onlineReq.putExtra("new_log", false)
                            instanceBroadcast.sendBroadcast(onlineReq)


                        } else if (msgTypeGet.equals("message")) {
                            // A new message is broadcast under three actions. REQUEST_ACCEPT
                            // carries the raw message JSON plus its option list, while
                            // REQUEST_ONLINE and LANDING_REQUEST_ONLINE carry the raw message
                            // JSON.
                            val instanceBroadcast = LocalBroadcastManager.getInstance(baseContext)
                            val requestAccept = Intent("REQUEST_ACCEPT")
                            val type = object : TypeToken<ChatMessage>() {

                            }.type

                            // The "message" field is decoded into ChatMessage so its routing
                            // fields can be read here; listeners still receive the raw JSON
                            // string.
                            val newChat = Gson().fromJson(JSONObject(message).get("message").toString(), type) as ChatMessage

                            var optionArrayList : ArrayList<ChatOption>
                            val type2  = object : TypeToken<ArrayList<ChatOption>>(){

                            }.type
                            // A missing or unparseable option_list falls back to an empty list, so
                            // REQUEST_ACCEPT carries an option_list extra in both branches.
                            try {
                                optionArrayList = Gson().fromJson(JSONObject(message).get("option_list").toString(), type2)

                                requestAccept.putExtra("option_list", optionArrayList)

                            } catch (exception : Exception) {
                                optionArrayList = ArrayList()

                                requestAccept.putExtra("option_list", optionArrayList)

                            }

                            requestAccept.putExtra("is_delete",false)

                            requestAccept.putExtra("msg", JSONObject(message).get("message").toString())
                            instanceBroadcast.sendBroadcast(requestAccept)

                            val onlineReq = Intent("REQUEST_ONLINE")
                            onlineReq.putExtra("msg", JSONObject(message).get("message").toString())

                            val landingRequestOnline = Intent("LANDING_REQUEST_ONLINE")
                            landingRequestOnline.putExtra("msg", JSONObject(message).get("message").toString())

                            // File types V and E set new_log true on both intents. Other types set
                            // it false only on REQUEST_ONLINE, leaving LANDING_REQUEST_ONLINE
                            // without the extra.
                            if (newChat.m_FILE_TYPE == "V" || newChat.m_FILE_TYPE  == "E") {
                                onlineReq.putExtra("new_log", true)
                                landingRequestOnline.putExtra("new_log", true)
                            } else {
                                onlineReq.putExtra("new_log", false)
                            }

                            instanceBroadcast.sendBroadcast(onlineReq)
                            instanceBroadcast.sendBroadcast(landingRequestOnline)

                            // && binds tighter than ||, so this reads as (unmuted direct OR
                            // unmuted group) AND (addressed to this user OR a group message from
                            // someone else). Direct chats are muted by "mute_" plus the sender,
                            // and groups by "mute_" plus the group id. For example, a message in
                            // group G1 from another user, with mute_G1 unset, notifies; the same
                            // message sent by this user does not.
                            if ((newChat.m_GROUP_DIRECT_FLAG == "D" && !prefs.getBoolean("mute_" + newChat.m_MESSAGE_FROM, false) || newChat.m_GROUP_DIRECT_FLAG == "G" && !prefs.getBoolean("mute_" + newChat.m_GROUP_ID, false)) && (newChat.m_MESSAGE_TO == User.getInstance().username || newChat.m_GROUP_DIRECT_FLAG == "G" && newChat.m_MESSAGE_FROM != User.getInstance().username))
                                buildNotification(newChat)

                        } else if (msgTypeGet.equals("DELMSG")) {

                            // For a deletion, REQUEST_ACCEPT gets the message JSON with is_delete
                            // true, and REQUEST_ONLINE gets only the is_delete flag.
                            val instanceBroadcast = LocalBroadcastManager.getInstance(baseContext)
                            val requestAccept = Intent("REQUEST_ACCEPT")



                            requestAccept.putExtra("is_delete",true)

                            requestAccept.putExtra("msg", JSONObject(message).get("message").toString())
                            instanceBroadcast.sendBroadcast(requestAccept)


                            val onlineReq = Intent("REQUEST_ONLINE")
                            onlineReq.putExtra("is_delete",true)

                            instanceBroadcast.sendBroadcast(onlineReq)
                        }
                    } catch (e: Exception) {
                        println(e.printStackTrace())
                    }
                }

                override fun onClose(i: Int, reason: String, b: Boolean) {
                    println("Websocket Closed" + reason)
                }

                override fun onError(e: Exception) {

                }
            }
            // wss: the client takes a TLS socket, which it connects itself
            mWebSocketClient!!.setSocket(SSLSocketFactory.getDefault().createSocket())
            // The handshake result is reported later through onOpen, onClose or onError.
            mWebSocketClient!!.connect()
        }
    }
    /**
     * Shows one notification per qualifying message and raises the launcher badge. The id also
     * serves as the PendingIntent request code, so notifications with different ids keep their own
     * extras. Two messages within the same second share an id, and the later one replaces the
     * earlier.
     */
    fun buildNotification(newChat: ChatMessage){
        // Takes whole seconds modulo Int.MAX_VALUE so the value fits an Int. For example,
        // 3,000,000,000 s becomes 852,516,353.
        var notify_id = Date().time.div(1000).rem(Int.MAX_VALUE);

        // Tapping opens LoginActivity in a fresh task with the chat to show: the sender for direct
        // messages, otherwise the group id, plus the D/G flag.
        var intent = Intent( this , LoginActivity::class.java)
        if(newChat.m_GROUP_DIRECT_FLAG == "D")
            intent.putExtra("not_id",  newChat.m_MESSAGE_FROM)
        else
            intent.putExtra("not_id",  newChat.m_GROUP_ID)
        intent.putExtra("not_is_group",  newChat.m_GROUP_DIRECT_FLAG)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pIntent = PendingIntent.getActivity(this,  notify_id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        var channelId = "Notification"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        val builder = android.support.v4.app.NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(newChat.m_MESSAGE_FROM_DESC)
                .setAutoCancel(true)
                .setVibrate( longArrayOf(1000))
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent)


        // Known file types show a fixed prefix and a localized label. N shows a label followed by
        // the message detail. Any other type shows the message detail itself.
        when (newChat.m_FILE_TYPE) {
            "A" -> builder.setContentText("\uD83C\uDFA4 " + resources.getString(R.string.voice_msg)) //text on notification
            "D" -> builder.setContentText("\uD83D\uDCC4 " + resources.getString(R.string.document)) //text on notification
            "E" -> builder.setContentText("\uD83D\uDCE2 " + resources.getString(R.string.event)) //text on notification
            "N" -> builder.setContentText(resources.getString(R.string.has_created)+newChat.m_MESSAGE_DTL) //text on notification
            "P" -> builder.setContentText("\uD83D\uDCF7 " + resources.getString(R.string.photo)) //text on notification
            "S" -> builder.setContentText("\uD83D\uDCC8 " + resources.getString(R.string.submit)) //text on notification
            "V" -> builder.setContentText("\uD83D\uDCE2 " + resources.getString(R.string.poll)) //text on notification
            else -> builder.setContentText(newChat.m_MESSAGE_DTL) //text on notification
        }

        // From Android O, notifications need a registered channel. Registering one that already
        // has this id leaves the existing channel in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val ccName = "My Notifications"
            val channel = NotificationChannel(channelId, ccName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Channel description"
                enableLights(true)
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)

                enableVibration(true)
                setShowBadge(true)
            }

            notificationManager.createNotificationChannel(channel)
        }

        // The stored unread total is incremented and pushed to the badge. For example, a stored 4
        // becomes 5, and the badge shows 5.
        var cur_total_count = prefs.getInt("total_unread_count", 0)
        prefs.edit().putInt("total_unread_count", cur_total_count + 1).apply()
        ShortcutBadger.applyCount(this, cur_total_count + 1)
        notificationManager.notify( notify_id.toInt(), builder.build())

    }


    companion object {
        private val TAG = AgencyWebSocketService::class.java.simpleName
        /**
         * Shared by all instances. connectWebSocket and stopSocket replace it, and onOpen sends
         * through it.
         */
        var mWebSocketClient: WebSocketClient? = null
        /**
         * Used both as the broadcast action and as the name of its boolean extra.
         */
        val ACTION_NETWORK_STATE_CHANGED = "networkStateChanged"
        //web socket URL, the company code is appended
        private var WS_URL = "wss://chat.example:8080/x/ams/chat/"
    }
}
