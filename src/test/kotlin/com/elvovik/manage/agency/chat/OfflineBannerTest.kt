/*
 * Checks behaviour when network() turns connectivity off and on. The main screen must show the
 * network_is_not_connected banner, and the live connection must drop so a peer no longer sees the
 * user online, then come back. The second test opens the dashboard and tries a voice reply through
 * Robolectric's speech recognizer shadow while offline, expecting the retry toast.
 */
package com.elvovik.manage.agency.chat

import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.speech.SpeechRecognizer
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Job 25: losing and regaining the network, and a reply tried while it is lost. */
class OfflineBannerTest : ChatAppTest() {
    @Test
    fun connectivityChangeShowsTheBannerAndStopsThenRestartsTheConnection() {
        val main = signIn()
        val ben = peer("ben")
        // ben.seesOnline reports the user's presence as another connected client sees it.
        assertTrue(Host.until { ben.seesOnline("admin") })
        val banner = main.getString(R.string.network_is_not_connected)

        network(false)
        assertTrue(waitForText(banner))
        assertTrue(Host.until { !ben.seesOnline("admin") })

        network(true)
        // Time is advanced on each poll so delayed work can hide the banner.
        assertTrue(Host.until { passTime(100); !findText(main.window.decorView, banner) })
        assertTrue(Host.until { ben.seesOnline("admin") })
    }

    @Test
    fun dashboardVoiceReplyWhileOfflineSaysItWasNotSent() {
        // commit writes at once, so the value is stored before sign-in.
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putInt("landIndex", 0).commit()
        val main = signIn()
        main.findViewById<View>(R.id.dashboard).performClick()
        Host.run(1500)
        val list = main.findViewById<RecyclerView>(R.id.chat_recycler_view)
        assertTrue(Host.until { rows(list).isNotEmpty() })
        network(false)

        // the user holds a conversation's microphone down, is heard, and lets go
        val voice = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<View>(R.id.voice) }.first()
        val t = SystemClock.uptimeMillis()
        // Pressing down starts listening; a second later the recognizer delivers its result, and
        // the up event 2000 ms after the press ends the hold.
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        passTime(1000)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call me after lunch"))
        })
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(Host.until { latestToast() == main.getString(R.string.please_try_again) })
    }
}
