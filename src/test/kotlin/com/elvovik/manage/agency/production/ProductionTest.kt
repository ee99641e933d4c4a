package com.elvovik.manage.agency.production

import android.app.Activity
import android.preference.PreferenceManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Steps the production tests share: the home screen, taps, menus and what a screen shows by view id. */
abstract class ProductionTest : AppTest() {
    val thisYear = Calendar.getInstance().get(Calendar.YEAR).toString()
    val lastYear = (Calendar.getInstance().get(Calendar.YEAR) - 1).toString()
    private val monthIds = intArrayOf(R.id.jan, R.id.feb, R.id.mar, R.id.apr, R.id.may, R.id.jun, R.id.jul, R.id.aug, R.id.sep, R.id.oct, R.id.nov, R.id.dec)
    val thisMonthId get() = monthIds[Calendar.getInstance().get(Calendar.MONTH)]

    val screen: Activity get() = Host.current!!

    /** Signs in with the home screen chosen as start screen (Profile's landing switch, pref landIndex 0). */
    fun home(user: String, password: String): Activity {
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putInt("landIndex", 0).commit()
        return signIn(user, password)
    }

    /** Signs in on the LoginActivity the app itself opened (after a logout). */
    fun signInAgain(user: String, password: String) {
        Host.until { Host.current is LoginActivity }
        screen.findViewById<EditText>(R.id.email).setText(user)
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<View>(R.id.email_sign_in_button).performClick()
        Host.until { Host.current !is LoginActivity }
        Host.run(1000)
    }

    /** The texts of the shown views with this id on the current screen, in screen order. */
    fun texts(id: Int): List<String> = ArrayList<String>().also { collect(screen.window.decorView, id, it) }

    private fun collect(v: View, id: Int, out: MutableList<String>) {
        if (!v.isShown) return
        if (v.id == id && v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), id, out)
    }

    /** Waits until the views with this id show all of [wanted]. */
    fun see(id: Int, vararg wanted: String) {
        Host.until { texts(id).containsAll(wanted.toList()) }
        assertTrue("${screen.resources.getResourceEntryName(id)} shows ${texts(id)}", texts(id).containsAll(wanted.toList()))
    }

    fun tap(id: Int) {
        screen.findViewById<View>(id).performClick()
        Host.run(1500)
    }

    /** Taps the shown text as a user does: the tap lands on the row or button that holds it. */
    fun tap(text: String) {
        Host.until { find(screen.window.decorView, text) != null }
        var v: View = find(screen.window.decorView, text) ?: throw AssertionError("no \"$text\" on screen")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        Host.run(1500)
    }

    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Opens MainActivity's drawer, which fills its rows when it starts to slide. Nothing draws the
     * slide frames here, so the drawer starts sliding and is then put where the slide ends.
     */
    fun openDrawer() {
        val drawer = screen.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        Host.run(200)
        drawer.openDrawer(GravityCompat.START, false)
        Host.run(500)
    }

    fun menu(id: Int) {
        shadowOf(screen).clickMenuItem(id)
        Host.run(1500)
    }

    /** The row of a list whose view [labelId] reads [label]. */
    fun row(listId: Int, labelId: Int, label: String): View {
        val list = screen.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(labelId)?.text.toString() == label }
    }
}
