package com.elvovik.manage.agency.task

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.texts
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Steps a user takes on the task, schedule and group screens, shared by their tests. */

/** Taps the shown view with exactly [text] (or its nearest clickable parent) on the current screen, or within [root]. */
fun tap(text: String, root: () -> View = { Host.current!!.window.decorView }) {
    assertTrue("'$text' on screen: ${texts(root())}", Host.until { text in texts(root()) })
    var v: View = find(root(), text)!!
    while (!v.isClickable && v.parent is View) v = v.parent as View
    v.performClick()
    Host.run(500)
}

private fun find(root: View, text: String): View? = when {
    !root.isShown -> null
    root is TextView && root.text.toString() == text -> root
    root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Opens MainActivity's drawer (letting its slide play) and taps its entry [label]. */
fun openDrawerItem(main: Activity, label: String) {
    openDrawer(main)
    tap(label) { main.findViewById(R.id.nav_bar_recycler_view) }
    slide(main.findViewById(R.id.drawer_layout), false)
    Host.run(1000)
}

/** Opens MainActivity's drawer as its toolbar button does, and lets it slide open frame by frame (this host draws no frames itself). */
fun openDrawer(main: Activity) {
    val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
    drawer.openDrawer(GravityCompat.START)
    slide(drawer, true)
    Host.run(300)
}

/** Plays the drawer's slide until it is [open] (or closed). */
private fun slide(drawer: DrawerLayout, open: Boolean) {
    for (frame in 0 until 100) {
        if (drawer.isDrawerOpen(GravityCompat.START) == open && !drawer.isDrawerVisible(GravityCompat.START) != open) break
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        drawer.computeScroll()
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Taps the menu item [id] of the current screen (the activity's or its fragment's). */
fun menu(id: Int) {
    shadowOf(Host.current!!).clickMenuItem(id)
    Host.run(500)
}

/** Taps the positive button of the confirmation dialog showing. */
fun confirm() {
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
    Host.run(500)
}

/** Sets the date picker showing to [y]-[m]-[d] (m from 1) and presses OK. */
fun pickDate(y: Int, m: Int, d: Int) {
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(y, m - 1, d)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Host.run(300)
}

/** Sets the time picker showing to [h]:[min] and presses OK. */
fun pickTime(h: Int, min: Int) {
    val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
    dialog.updateTime(h, min)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Host.run(300)
}

/** The texts a list or grid [id] of the current screen shows. */
fun listTexts(id: Int): List<String> = texts(Host.current!!.findViewById(id))
