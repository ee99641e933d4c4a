/*
 * Seeds the shared location with each enabled provider's last known fix, then registers one
 * listener on each of those providers. A later fix from any provider overwrites the stored one,
 * whatever its accuracy. Stopping the service removes the listener from all of them at once.
 */
package com.elvovik.manage.agency.backend

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder

import com.elvovik.manage.agency.MainApplication

/**
 * Started and stopped by MainActivity; keeps MainApplication.mlocation at the last location any
 * enabled provider reports. The location permission is granted on the splash screen.
 */
class LocationService : Service() {
    private lateinit var locationManager: LocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            MainApplication.mlocation = location
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in locationManager.getProviders(true)) {
            // A provider with no last fix leaves the stored value as it is, so it does not wipe a
            // fix that another provider gave.
            locationManager.getLastKnownLocation(provider)?.let { MainApplication.mlocation = it }
            // Asks for updates no more often than every 10000 ms and 10 m of movement.
            locationManager.requestLocationUpdates(provider, 10000L, 10f, listener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager.removeUpdates(listener)
    }

    /**
     * Returns no binder, so the service is only used in its started form.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
