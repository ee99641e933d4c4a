package com.elvovik.manage.agency

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Base of the job tests: a fresh server stand-in (seed data, no sessions), a device where the
 * app's permissions are granted, and the sign-in a user does before any other job.
 */
@RunWith(AgencyTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    @Before
    fun freshDevice() {
        agencyserver.Server.reset()
        Host.reset()
        Host.freshStorage()
        shadowOf(Host.app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
        )
    }

    /** Signs in on LoginActivity as a user does, and waits for the screen the app opens next. */
    fun signIn(user: String = "admin", password: String = "admin123", company: String = "DEMO"): Activity {
        submit(Host.launch(LoginActivity::class.java), company, user, password)
        Host.until { Host.current !is LoginActivity }
        Host.run(1000)
        return Host.current!!
    }

    /** Fills LoginActivity's form and taps its button. */
    fun submit(login: Activity, company: String, user: String, password: String) {
        login.findViewById<EditText>(R.id.company_code).setText(company)
        login.findViewById<EditText>(R.id.email).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
    }

    /** Waits until a view of the current activity shows [text]. */
    fun waitForText(text: String, ms: Long = 10000): Boolean = Host.until(ms) { Host.current?.window?.decorView?.let { findText(it, text) } == true }

    fun findText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.isShown && view.text.toString().contains(text)
        is android.view.ViewGroup -> (0 until view.childCount).any { findText(view.getChildAt(it), text) }
        else -> false
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits until the app tells the user that a request failed; the toasts shown so far are then forgotten. */
    fun toldToTryAgain(): Boolean = Host.until { ShadowToast.showedToast(Host.app.getString(R.string.please_try_again)) }.also { ShadowToast.reset() }
}

/** The texts the shown views under [v] show, in screen order. */
fun texts(v: View?): List<String> = when {
    v == null || !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The texts the current screen shows. */
fun screenTexts(): List<String> = Host.current?.window?.decorView?.let { texts(it) } ?: emptyList()

/** Waits until the current screen shows exactly [text]. */
fun waitFor(text: String, ms: Long = 10000): Boolean = Host.until(ms) { text in screenTexts() }
