/*
 * Translates system connectivity broadcasts into local broadcasts. Each call sends NETWORK_RECEIVE
 * with network_on true when the attached NetworkInfo is CONNECTED, and NETWORK_RECEIVE with false
 * when the no-connectivity extra is set. In every case it then sends the action
 * AgencyWebSocketService listens for, carrying whether the active network is connected, which
 * drives that service's reconnect or close.
 */
package com.elvovik.manage.agency.websocket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.content.LocalBroadcastManager

class NetworkStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (intent.extras != null) {
            // Reads the NetworkInfo that the connectivity-change broadcast attaches.
            val ni = intent.extras!!.get(ConnectivityManager.EXTRA_NETWORK_INFO) as NetworkInfo
            if (ni.state == NetworkInfo.State.CONNECTED) {

                val onlineReq = Intent("NETWORK_RECEIVE")
                onlineReq.putExtra("network_on", true)
                LocalBroadcastManager.getInstance(context).sendBroadcast(onlineReq)


            }
        }


        val extras = intent.extras
        // Absent extras count as not offline, so no offline notice is sent.
        val state = extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, java.lang.Boolean.FALSE) ?: false
        if (state) {

            val onlineReq = Intent("NETWORK_RECEIVE")
            onlineReq.putExtra("network_on", false)
            LocalBroadcastManager.getInstance(context).sendBroadcast(onlineReq)

        }

        val conn = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = conn.activeNetworkInfo
        // Checks the active network directly instead of relying on the extras; a null active
        // network counts as offline.
        val networkOn = networkInfo != null && networkInfo.isConnected
        val intent1 = Intent(AgencyWebSocketService.ACTION_NETWORK_STATE_CHANGED)
        intent1.putExtra(AgencyWebSocketService.ACTION_NETWORK_STATE_CHANGED, networkOn)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1)
    }

    companion object {
        private val TAG = NetworkStateReceiver::class.java.simpleName

        /**
         * Returns nothing. It broadcasts NETWORK_RECEIVE with false only when there is no
         * connected active network, and sends nothing otherwise.
         */
        fun isNetworkAvailable(context: Context) {
            val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            println(networkInfo)
            if (networkInfo == null || !networkInfo.isConnected) {

                val onlineReq = Intent("NETWORK_RECEIVE")
                onlineReq.putExtra("network_on", false)
                LocalBroadcastManager.getInstance(context).sendBroadcast(onlineReq)

            }
        }
    }
}
