/*
 * Tests the splash screen's start checks in the order they run: runtime permissions, the version
 * check against the server, then the terms dialog that leads to login. `answerPermissions` denies
 * all permissions in `all`, launches the splash, and takes the request it made from Robolectric's
 * shadow. It then replays that request with the same answer for every permission. The other tests
 * set server fields such as `agencyserver.Auth.appVersion` or `Server.failing` before launching,
 * then read the dialog that shows.
 */
package com.elvovik.manage.agency.session

import android.Manifest
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import android.widget.TextView
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher start: runtime permissions, the app version check and the terms (jobs 1-3). */
class StartTest : SessionTest() {
    /**
     * The permissions the splash must ask for; its request may name more, since only `containsAll`
     * is checked.
     */
    private val all = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
    )

    /** A first start on a device that has not granted the permissions yet: the splash asks, the user answers. */
    private fun answerPermissions(result: Int): SplashActivity {
        shadowOf(Host.app).denyPermissions(*all)
        val splash = Host.launch(SplashActivity::class.java)
        val asked = shadowOf(splash).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(all.toList()))
        // Granting on the shadow app before the callback makes any later permission check by the
        // splash agree with the result passed in.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(Host.app).grantPermissions(*all)
        // The callback reuses the splash's own request code, with one result for each permission
        // in `all`.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(all.size) { result })
        return splash
    }

    @Test
    fun grantedPermissionsGoOnToTheTerms() {
        answerPermissions(PackageManager.PERMISSION_GRANTED)
        // The terms dialog is found by its title text anywhere in its window, not by its title
        // view.
        assertTrue(findText(shownDialog()!!.window!!.decorView, text(R.string.terms_and_cond_title)))
    }

    @Test
    fun deniedPermissionsKeepTheSplash() {
        answerPermissions(PackageManager.PERMISSION_DENIED)
        Host.run(1500)
        assertEquals("Permission denied", latestToast())
        assertTrue(Host.current is SplashActivity)
        // No dialog shows at all, so neither the version prompt nor the terms are reached.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun olderAppIsToldToUpdate() {
        // With the server reporting 1.1, the splash shows the outdated-version dialog.
        agencyserver.Auth.appVersion = "1.1"
        Host.launch(SplashActivity::class.java)
        val dialog = shownDialog()!!
        assertEquals(text(R.string.outdated_version), dialog.title())
        dialog.findViewById<TextView>(R.id.ok).performClick()
        Host.run(300)
        // OK sends an external intent to the store listing for the app's package, recorded in
        // `Host.external`, and the splash stays current.
        assertEquals("market://details?id=com.elvovik.manage.agency", Host.external.last().intent.data.toString())
        assertTrue(Host.current is SplashActivity)
    }

    @Test
    fun failedVersionCheckIsToldAndTriedAgainOnConfirm() {
        agencyserver.Server.failing += "AMS_GetAppVersion_App"
        Host.launch(SplashActivity::class.java)
        val failed = shownDialog() as AlertDialog
        assertTrue(findText(failed.window!!.decorView, text(R.string.please_try_again)))
        assertTrue(Host.current is SplashActivity)

        // Failures are cleared before confirming, so the retried check succeeds.
        agencyserver.Server.failing.clear()
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The retry shows a new dialog, so the test waits for the latest dialog to differ before
        // reading it.
        assertTrue(Host.until { ShadowDialog.getLatestDialog() !== failed })
        assertTrue(findText(shownDialog()!!.window!!.decorView, text(R.string.terms_and_cond_title)))
    }

    @Test
    fun termsAreConfirmedOnlyTickedAndOnlyOnce() {
        Host.launch(SplashActivity::class.java)
        val terms = shownDialog() as AlertDialog
        // Confirming with the box unticked leaves the dialog up and the splash current.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.run(500)
        assertTrue(terms.isShowing)
        assertTrue(Host.current is SplashActivity)

        terms.findViewById<CheckBox>(R.id.checkbox)!!.performClick()
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.until { Host.current is LoginActivity })
        assertFalse(terms.isShowing)

        // The next start goes straight to the login screen.
        val first = Host.current
        Host.launch(SplashActivity::class.java)
        assertTrue(Host.until { Host.current is LoginActivity && Host.current !== first })
        // The second start shows no new dialog; the latest one is still the terms from the first
        // start.
        assertTrue(ShadowDialog.getLatestDialog() === terms)
    }
}
