/*
 * Tests the login screen. It checks which screen a sign-in lands on, how refused and empty
 * credentials are shown, automatic sign-in on a later start, and the request-password tab. Tests
 * launch LoginActivity through `Host`, fill the form with `submit` or directly, then poll with
 * `Host.until` for a toast or a change of current activity.
 */
package com.elvovik.manage.agency.session

import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signing in with company code, email and password, and asking for a new password (jobs 4, 5). */
class LoginTest : SessionTest() {
    @Test
    fun seededUserReachesMainActivity() {
        assertTrue(signIn() is MainActivity)
    }

    @Test
    fun userWithoutPictureGoesToSetup() {
        // Signing in as eric ends on SetupActivity rather than MainActivity.
        assertTrue(signIn("eric", "eric123") is SetupActivity)
    }

    @Test
    fun wrongPasswordShowsFieldErrorsAndToast() {
        val login = Host.launch(LoginActivity::class.java)
        submit(login, "DEMO", "admin", "admin999")
        // The test waits for any toast first, so the assertions below do not race the server's
        // reply.
        assertTrue(Host.until { latestToast() != null })
        assertEquals(text(R.string.failed_to_login), latestToast())
        // A single refused reply marks both fields, not just the password.
        assertEquals(text(R.string.invalid_email), login.findViewById<EditText>(R.id.email).error)
        assertEquals(text(R.string.invalid_password), login.findViewById<EditText>(R.id.password).error)
        // The form is visible again after the request, and the login screen is still current.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)
        assertTrue(Host.current === login)
    }

    @Test
    fun emptyEmailOrPasswordIsRefusedBeforeAnyRequest() {
        val login = Host.launch(LoginActivity::class.java)
        val email = login.findViewById<EditText>(R.id.email)
        val password = login.findViewById<EditText>(R.id.password)
        submit(login, "DEMO", "", "admin123")
        Host.run(1500)
        assertEquals(text(R.string.invalid_email), email.error)
        // Only the empty field is flagged, so the password keeps no error.
        assertNull(password.error)
        // The second submit reuses the same screen; the email error from the first is not checked
        // again.
        submit(login, "DEMO", "admin", "")
        Host.run(1500)
        assertEquals(text(R.string.invalid_password), password.error)
        // A request would have come back refused, with its toast; the form never made way for the progress.
        assertNull(latestToast())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)
        assertTrue(Host.current === login)
    }

    @Test
    fun signedInUserIsSignedInAgainOnTheNextStart() {
        // The activity `signIn` returns is not needed; `startAgain` finishes every activity and
        // launches the splash, which must skip the login screen.
        signIn("amy", "amy123")
        assertTrue(startAgain() is MainActivity)
    }

    @Test
    fun requestedPasswordReplacesTheOldOne() {
        val login = Host.launch(LoginActivity::class.java)
        val tabs = login.findViewById<TabLayout>(R.id.tabs)
        // Tab 1 turns the form into a password request: the password field is hidden and the
        // button is relabelled.
        tabs.getTabAt(1)!!.select()
        assertEquals(View.GONE, login.findViewById<View>(R.id.password).visibility)
        assertEquals(text(R.string.request_password), login.findViewById<Button>(R.id.email_sign_in_button).text.toString())
        login.findViewById<EditText>(R.id.company_code).setText("DEMO")
        login.findViewById<EditText>(R.id.email).setText("amy")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        assertTrue(Host.until { latestToast() == text(R.string.new_pw_sent) })

        tabs.getTabAt(0)!!.select()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.password).visibility)
        // After the request, amy's old password is refused, though the same submit signs her in
        // elsewhere in these tests.
        submit(login, "DEMO", "amy", "amy123")
        assertTrue(Host.until { latestToast() == text(R.string.failed_to_login) })
    }
}
