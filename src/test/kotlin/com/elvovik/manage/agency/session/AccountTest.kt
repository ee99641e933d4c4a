/*
 * Tests the drawer's saved-account list and the ways a session ends, using the test server behind
 * `agencyserver`. Each test signs in, then drives the drawer through SessionTest's `openAccounts`,
 * `row` and `names`. Adding or switching an account replaces the main screen, so `nextMain` waits
 * for the new one before reading it. Logout tests check the screen flow and also the server's
 * `sessions` map or the saved `login` preference. The last test ends the session outside the app
 * by posting straight to the logout servlet, so the app's next requests meet a dead session.
 */
package com.elvovik.manage.agency.session

import android.app.Activity
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Saved accounts in the drawer, logging out, and the forced sign-in when the session is gone (jobs 8-11). */
class AccountTest : SessionTest() {
    /** Adds an account through the drawer's add row and its dialog; the main screen restarts as that user. */
    private fun addAccount(main: Activity, user: String, password: String): Activity {
        // The add row is looked up by its label, so `first` throws if it is missing; the dialog
        // read below is the latest one shown after the click.
        val list = openAccounts(main)
        row(list, text(R.string.add_account)).findViewById<View>(R.id.container).performClick()
        val dialog = shownDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.new_ac_company_code)!!.setText("DEMO")
        dialog.findViewById<EditText>(R.id.new_ac_account)!!.setText(user)
        dialog.findViewById<EditText>(R.id.new_ac_password)!!.setText(password)
        // Confirming signs in as the new user and restarts the main screen; `nextMain` returns
        // only once a MainActivity other than `main` is current.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return nextMain(main)
    }

    @Test
    fun addAnAccountThenSwitchBack() {
        val admin = signIn()
        // Right after one sign-in the list holds only the add row, so the signed-in user is never
        // listed among its own saved accounts.
        assertEquals(listOf(text(R.string.add_account)), names(openAccounts(admin)))
        val amy = addAccount(admin, "amy", "amy123")
        val list = openAccounts(amy)
        // Once amy is added, the previous user becomes a saved row above the add row, and the
        // header names the new current user.
        assertEquals(listOf("Alice Admin", text(R.string.add_account)), names(list))
        assertEquals("Amy Chan", amy.findViewById<TextView>(R.id.user_name).text.toString())

        // Tapping a saved row's container switches users, and the two swap places: Amy Chan
        // becomes the saved row.
        row(list, "Alice Admin").findViewById<View>(R.id.container).performClick()
        val back = nextMain(amy)
        assertEquals(listOf("Amy Chan", text(R.string.add_account)), names(openAccounts(back)))
        assertEquals("Alice Admin", back.findViewById<TextView>(R.id.user_name).text.toString())
    }

    @Test
    fun deleteASavedAccount() {
        val amy = addAccount(signIn(), "amy", "amy123")
        val drawer = amy.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The row's delete button, not its container, removes Alice without switching to her.
        row(openAccounts(amy), "Alice Admin").findViewById<View>(R.id.delete).performClick()
        Host.run(1000)
        // Deleting closes the drawer, which is why `openAccounts` must reopen it to read the list.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(listOf(text(R.string.add_account)), names(openAccounts(amy)))
        // Deleting a saved account also ends that user's session on the server, so no session with
        // userkey admin remains.
        assertTrue(agencyserver.sessions.values.none { it.userkey == "admin" })
    }

    @Test
    fun logOutEndsTheSession() {
        val main = signIn()
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        Host.run(500)
        main.findViewById<View>(R.id.logout).performClick()
        // `Host.until` reports whether its condition came true while it waited, so this fails if
        // the login screen never comes.
        assertTrue(Host.until { Host.current is LoginActivity })
        // No sign-in again by itself, and the server forgot the session.
        Host.run(1500)
        assertTrue(Host.current is LoginActivity)
        assertTrue(agencyserver.sessions.isEmpty())
    }

    @Test
    fun failedLogOutIsReportedAndKeepsTheSession() {
        val main = signIn()
        // Only the logout servlet fails, so sign-in above has already succeeded.
        agencyserver.Server.failing += "AMS_JSONLogoutServlet"
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        Host.run(500)
        main.findViewById<View>(R.id.logout).performClick()
        // The toast text is compared as a literal, not through a string resource.
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertTrue(Host.current === main)
        // The saved `login` flag stays true, so the app would still sign in by itself on its next
        // start.
        assertTrue(prefs.getBoolean("login", false))
    }

    /** The user signs out on another phone, which ends every session of theirs. */
    private fun signOutElsewhere(user: String) {
        // The request body carries only the login name and company id, with no token, and goes to
        // the test server directly.
        val c = URL("https://agency.example/servlet/AMS_JSONLogoutServlet").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("{\"login_name\":\"$user\",\"company_id\":\"DEMO\"}".toByteArray()) }
        // Reading the reply makes the request finish before the test goes on.
        c.inputStream.use { it.readBytes() }
    }

    @Test
    fun goneSessionAsksOnceToSignInAgain() {
        val main = signIn()
        signOutElsewhere("admin")
        // The chat list's several requests all come back with Invalid_Token.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        Host.run(500)
        val nav = main.findViewById<RecyclerView>(R.id.nav_bar_recycler_view)
        (0 until nav.childCount).map { nav.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text).text.toString() == text(R.string.chat) }.findViewById<View>(R.id.container).performClick()
        // This waits for the first dialog only; the 2000 ms below leaves time for any later failed
        // request to show another.
        val dialog = shownDialog()!!
        Host.run(2000)
        // Exactly one session-expired dialog may show, however many requests came back refused.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.title() == text(R.string.la_session_expired) })
        dialog.findViewById<TextView>(R.id.ok).performClick()
        assertTrue(Host.until { Host.current is LoginActivity })
        // Once the user confirms, the dialog-showing flag is cleared again.
        assertFalse(User.showing)
    }
}
