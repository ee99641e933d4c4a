/*
 * Checks that signing in starts LocationService and that the service copies GPS fixes into
 * MainApplication.mlocation. It also checks that logging out stops the service, so a later fix
 * leaves the value unchanged. The shadowed LocationManager supplies both the last known location
 * and the simulated fixes.
 */
package com.elvovik.manage.agency.library

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.MainApplication
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.backend.LocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class LocationTest : AppTest() {
    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time.
     */
    private fun at(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }

    @Test
    fun mainScreenKeepsTheLocationUntilItCloses() {
        // the device's GPS is on and knows where it is
        val gps = shadowOf(Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        gps.setLocationEnabled(true)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(22.2819, 114.1582))

        signIn()
        // Host.services holds running services by class name.
        assertTrue(Host.services.containsKey(LocationService::class.java.name))
        // Right after sign-in the stored location is the last known one set above.
        assertEquals(22.2819, MainApplication.mlocation.latitude, 1e-6)

        // The clock is moved on before each simulated fix, so the new fix comes later than the one
        // before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        gps.simulateLocation(at(22.2988, 114.1722))
        Host.run(300)
        assertEquals(22.2988, MainApplication.mlocation.latitude, 1e-6)

        // logging out closes the main screen, and the tracking stops with it
        openDrawer()
        tap(R.id.logout)
        assertTrue(Host.until { Host.current is LoginActivity })
        assertFalse(Host.services.containsKey(LocationService::class.java.name))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        gps.simulateLocation(at(22.3771, 114.1974))
        Host.run(300)
        // The fix made after logout is ignored, so the latitude stays at the second fix's value.
        assertEquals(22.2988, MainApplication.mlocation.latitude, 1e-6)
    }
}
