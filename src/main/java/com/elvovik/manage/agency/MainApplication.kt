/*
 * Registers a connectivity-change receiver for the whole process at start-up and keeps one shared
 * last location in the companion object.
 */
package com.elvovik.manage.agency

import android.app.Application
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager

import com.elvovik.manage.agency.websocket.NetworkStateReceiver

class MainApplication : Application() {

    override fun onCreate() {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(NetworkStateReceiver(), filter)
        super.onCreate()
    }

    companion object {

        /**
         * Reading this before anything assigns it throws, because a lateinit property has no
         * default value.
         */
        lateinit var mlocation: Location
    }
}
