package com.elvovik.manage.agency

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the server stand-in, launches SplashActivity the way a
 * launcher does on a device where the app's permissions are granted, lets the app run, then prints
 * the activity where it settles and writes a screenshot of its window. Not part of the test run.
 */
@RunWith(AgencyTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        shadowOf(Host.app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
        )
        val prefs = System.getProperty("start.prefs").orEmpty()
        if (prefs.isNotEmpty()) {
            val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app).edit()
            for (pair in prefs.split(',')) {
                val (key, value) = pair.split('=')
                if (value == "true" || value == "false") editor.putBoolean(key, value.toBoolean()) else editor.putString(key, value)
            }
            editor.commit()
        }
        Host.launch(SplashActivity::class.java)
        Host.run(System.getProperty("start.millis", "8000").toLong())
        val shot = File(System.getProperty("shot.path", "target/start.png"))
        Host.screenshot(shot)
        println("Settled on: " + Host.current?.javaClass?.name)
        println("Screenshot: " + shot.absolutePath)
    }
}
