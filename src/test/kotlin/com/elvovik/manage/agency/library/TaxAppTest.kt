/*
 * Exercises the drawer's Tax entry under Robolectric and checks the external start the app records
 * in Host. When the package manager knows the tax app's launcher, the start targets it and carries
 * the signed-in user's credentials and an add-expense flag. Otherwise the start is a store view.
 * Server failures, and a login answer without credentials, must end in a retry toast with no
 * start.
 */
package com.elvovik.manage.agency.library

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TaxAppTest : AppTest() {
    private val taxApp = "elvovik.manage.taxird2"

    /**
     * Waits until Host has recorded an external start, then returns the newest one, so the asserts
     * always check the last intent fired.
     */
    private fun openTaxFromDrawer(): Intent {
        signIn()
        openFromDrawer("Tax")
        assertTrue(Host.until { Host.external.isNotEmpty() })
        return Host.external.last().intent
    }

    /** The device has the tax app, with its launcher screen. */
    private fun installTaxApp(): ComponentName {
        val launcher = ComponentName(taxApp, "$taxApp.MainActivity")
        // Adding both the activity and a MAIN/LAUNCHER filter lets a launcher query for the
        // package resolve to this activity, which is the component the installed case expects.
        shadowOf(Host.app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return launcher
    }

    @Test
    fun installedTaxAppOpensWithTheUsersCredentials() {
        val launcher = installTaxApp()
        val start = openTaxFromDrawer()
        assertEquals(launcher, start.component)
        assertEquals("admin@demo.example", start.getStringExtra("shark_username"))
        assertEquals("admin123", start.getStringExtra("shark_password"))
        assertTrue(start.getBooleanExtra("go_to_add_expense", false))
    }

    @Test
    fun missingTaxAppOpensItsStorePage() {
        val start = openTaxFromDrawer()
        assertEquals(Intent.ACTION_VIEW, start.action)
        assertEquals("market://details?id=$taxApp", start.dataString)
    }

    @Test
    fun failingTaxLoginAsksToTryAgain() {
        agencyserver.Server.failing += "TMS_LoginAppetax"
        signIn()
        openFromDrawer("Tax")
        assertTrue(Host.until { latestToast() == "Please try again" })
        Host.run(1000)
        assertTrue(Host.external.isEmpty())
    }

    @Test
    fun taxLoginAnswerWithoutCredentialsAsksToTryAgain() {
        installTaxApp()
        signIn()
        // the account has gone from the server, which then answers the tax login with an empty object
        synchronized(agencyserver.Server.lock) { agencyserver.Users.users.removeIf { it.userkey == "admin" } }
        openFromDrawer("Tax")
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertTrue(Host.external.isEmpty())
    }
}
