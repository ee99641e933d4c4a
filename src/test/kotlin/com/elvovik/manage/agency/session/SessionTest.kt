package com.elvovik.manage.agency.session

import android.app.Activity
import android.app.Dialog
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.SplashActivity
import com.elvovik.manage.agency.model.User
import org.junit.After
import org.robolectric.shadows.ShadowDialog

/** Steps the start-up and session jobs share: the login form, dialogs, the drawer, a new start of the app. */
abstract class SessionTest : AppTest() {
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(Host.app)

    @After
    fun noDialogGuard() {
        User.showing = false
    }

    fun text(id: Int): String = Host.app.getString(id)

    /** The dialog showing now, once one shows. */
    fun shownDialog(ms: Long = 10000): Dialog? {
        Host.until(ms) { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    fun Dialog.title(): String? = findViewById<TextView>(R.id.alert_title)?.text?.toString()

    /** Opens the main screen's drawer, which builds its lists, and shows the saved accounts. */
    fun openAccounts(main: Activity): RecyclerView {
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        Host.run(500)
        main.findViewById<View>(R.id.switch_profile).performClick()
        Host.run(500)
        return main.findViewById(R.id.account_recycler_view)
    }

    /** The names the account list shows, the add-account row last. */
    fun names(list: RecyclerView): List<String> = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }

    fun row(list: RecyclerView, name: String): View = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name).text.toString() == name }

    /** Waits for another MainActivity than [old] (a restart) and lets it load. */
    fun nextMain(old: Activity?): Activity {
        Host.until { Host.current is MainActivity && Host.current !== old }
        Host.run(1000)
        return Host.current!!
    }

    /** The user leaves the app and starts it again from the launcher (the terms were agreed at the first start). */
    fun startAgain(): Activity {
        Host.controllers.forEach { it.get().finish() }
        Host.run(300)
        prefs.edit().putBoolean("agreed_terms", true).commit()
        Host.launch(SplashActivity::class.java)
        Host.until { Host.current !is SplashActivity && Host.current !is LoginActivity }
        Host.run(1000)
        return Host.current!!
    }
}
