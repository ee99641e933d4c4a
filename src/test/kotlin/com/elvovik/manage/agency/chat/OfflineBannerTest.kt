package com.elvovik.manage.agency.chat

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 25: losing and regaining the network. */
class OfflineBannerTest : ChatAppTest() {
    @Test
    fun connectivityChangeShowsTheBannerAndStopsThenRestartsTheConnection() {
        val main = signIn()
        val ben = peer("ben")
        assertTrue(Host.until { ben.seesOnline("admin") })
        val banner = main.getString(R.string.network_is_not_connected)

        network(false)
        assertTrue(waitForText(banner))
        assertTrue(Host.until { !ben.seesOnline("admin") })

        network(true)
        assertTrue(Host.until { passTime(100); !findText(main.window.decorView, banner) })
        assertTrue(Host.until { ben.seesOnline("admin") })
    }

    /** The system's connectivity change, as it is broadcast. */
    private fun network(on: Boolean) {
        val info = ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        )
        shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (on) info else null)
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on))
        Host.run(500)
    }
}
