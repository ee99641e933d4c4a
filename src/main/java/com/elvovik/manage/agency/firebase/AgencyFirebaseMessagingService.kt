package com.elvovik.manage.agency.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.helper.DateStringHelper
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.Log

import me.leolin.shortcutbadger.ShortcutBadger

class AgencyFirebaseMessagingService : FirebaseMessagingService() {
    // Kept in the preferences, so the service made anew for a later message goes on counting and
    // each notification keeps its own id and request code.
    var id: Int
        get() = PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt("notification_id", 0)
        set(value) = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("notification_id", value).apply()
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        println("onReceived notification")
        println("data " + remoteMessage!!.data)
        when (remoteMessage.data["type"].toString()){
            "message" -> sendNotification(remoteMessage)
            "log","poll","task","event" -> sendReminderNotification(remoteMessage)
        }
    }

    private fun sendReminderNotification(remoteMessage: RemoteMessage){
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        sp.edit().putInt("unread_log", sp.getInt("unread_log", 0) + 1).apply()
        val type = object : TypeToken<Log>() {}.type
        val log = Gson().fromJson<Log>(remoteMessage.data[remoteMessage.data["type"].toString()].toString(),type)

        val intent = Intent(this, LoginActivity::class.java)
        when (log.m_LOG_TYPE) {
            "P" ->
                intent.putExtra("go_to_poll",true)
            "T" ->
                intent.putExtra("go_to_task",true)
            "E" ->
                intent.putExtra("go_to_event",true)
            "S" ->
                intent.putExtra("go_to_schedule",true)
        }
        intent.putExtra("reference_id", log.m_REFERENCE_ID)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = "Notification"

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(resources.getString(R.string.reminder)+ " - " + log.m_LOG_TITLE)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000))
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        when (log.m_LOG_TYPE) {
            "P" ->
                notificationBuilder.setContentText(resources.getString(R.string.poll_will_end_in)+ " "+ DateStringHelper.convertDateString(log.m_LOG_SENT_TIME, log.m_REFERENCE_END_TIME, this))
            "T" ->
                notificationBuilder.setContentText(resources.getString(R.string.task_invitation))
            "E" ->
                notificationBuilder.setContentText(resources.getString(R.string.event_will_start_in)+ " "+ DateStringHelper.convertDateString(log.m_LOG_SENT_TIME, log.m_REFERENCE_START_TIME, this))
            else ->
                notificationBuilder.setContentText(resources.getString(R.string.schedule_will_start_in)+ " "+ DateStringHelper.convertDateString(log.m_LOG_SENT_TIME, log.m_REFERENCE_START_TIME, this))
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        //If on Oreo then notification required a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            // Configure the notification channel.
            channel.description = "Channel description"
            channel.enableLights(true)
            channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            channel.enableVibration(true)
            channel.setShowBadge(true)

            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(id /* ID of notification */, notificationBuilder.build())
        id++

        val bmTemp = LocalBroadcastManager.getInstance(baseContext)
        val intentTemp = Intent("REQUEST_ONLINE")
        intentTemp.putExtra("new_log", true)
        bmTemp.sendBroadcast(intentTemp)

        val landingLocalBroadcastManager = LocalBroadcastManager.getInstance(baseContext)
        val landingLocalIntent = Intent("LANDING_REQUEST_ONLINE")
        landingLocalIntent.putExtra("new_log", true)
        landingLocalBroadcastManager.sendBroadcast(landingLocalIntent)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        val type = object : TypeToken<ChatMessage>() {}.type
        val chatMessage = Gson().fromJson<ChatMessage>(remoteMessage.data["message"].toString(),type)
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        if(chatMessage.m_GROUP_DIRECT_FLAG=="D" && !sp.getBoolean("mute_"+chatMessage.m_MESSAGE_FROM,false) ||
            chatMessage.m_GROUP_DIRECT_FLAG=="G" && !sp.getBoolean("mute_"+chatMessage.m_GROUP_ID,false)){
            val intent = Intent(this, LoginActivity::class.java)
            if(chatMessage.m_GROUP_DIRECT_FLAG=="D"){
                intent.putExtra("not_id", chatMessage.m_MESSAGE_FROM)
            }else{
                intent.putExtra("not_id", chatMessage.m_GROUP_ID)
            }
            intent.putExtra("not_is_group", chatMessage.m_GROUP_DIRECT_FLAG)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val channelId = "Notification"

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(chatMessage.m_MESSAGE_FROM_DESC)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            when (chatMessage.m_FILE_TYPE) {
                "P" ->
                    notificationBuilder.setContentText("📷 "+resources.getString(R.string.photo))
                "A" ->
                    notificationBuilder.setContentText("🎤 "+resources.getString(R.string.voice_msg))
                "D" ->
                    notificationBuilder.setContentText("📄 "+resources.getString(R.string.document))
                "N" ->
                    notificationBuilder.setContentText(resources.getString(R.string.has_created) + chatMessage.m_MESSAGE_DTL)
                "V" ->
                    notificationBuilder.setContentText("📢 "+resources.getString(R.string.poll))
                "E" ->
                    notificationBuilder.setContentText("📢 "+resources.getString(R.string.event))
                "S" ->
                    notificationBuilder.setContentText("📈 "+resources.getString(R.string.submit))
                else ->
                    notificationBuilder.setContentText(chatMessage.m_MESSAGE_DTL)
            }

            val unreadCount = sp.getInt(chatMessage.company_id + "_" + chatMessage.userkey + "_total_unread_count", 0) + 1
            sp.edit().putInt(chatMessage.company_id + "_" + chatMessage.userkey + "_total_unread_count", unreadCount).apply()
            ShortcutBadger.applyCount(this,unreadCount)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            //If on Oreo then notification required a notification channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT)
                // Configure the notification channel.
                channel.description = "Channel description"
                channel.enableLights(true)
                channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)
            }
            if(chatMessage.m_FILE_TYPE == "V" || chatMessage.m_FILE_TYPE == "E"){
                val bmTemp = LocalBroadcastManager.getInstance(baseContext)
                val intentTemp = Intent("REQUEST_ONLINE")
                intentTemp.putExtra("new_log", true)
                bmTemp.sendBroadcast(intentTemp)

                val landingLocalBroadcastManager = LocalBroadcastManager.getInstance(baseContext)
                val landingLocalIntent = Intent("LANDING_REQUEST_ONLINE")
                landingLocalIntent.putExtra("new_log", true)
                landingLocalBroadcastManager.sendBroadcast(landingLocalIntent)
            }
            notificationManager.notify(id /* ID of notification */, notificationBuilder.build())
            id++
        }
    }
}
