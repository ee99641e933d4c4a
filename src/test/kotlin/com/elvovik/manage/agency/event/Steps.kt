package com.elvovik.manage.agency.event

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Calendar

/* Steps of the event and poll tests: what a user does on the screens the app opens. */

/** A view of the current screen. */
fun view(id: Int): View = Host.current!!.findViewById(id)

/** The text a TextView of the current screen shows. */
fun text(id: Int): String = (view(id) as TextView).text.toString()

fun string(id: Int): String = Host.app.getString(id)

/** Taps a view of the current screen. */
fun tap(id: Int) {
    view(id).performClick()
    Host.run(300)
}

/** The texts the shown views under [v] show, in layout order. */
fun shownTexts(v: View?): List<String> = when {
    v == null || !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The texts of each row of [list]. */
fun rows(list: RecyclerView): List<List<String>> = (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }

/** The row of [list] that shows [text], at its clickable container. */
fun rowOf(list: RecyclerView, text: String): View? =
    (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in shownTexts(it) }?.let { it.findViewById<View>(R.id.container) ?: it }

/** Taps the row of [list] that shows [text], once it is there. */
fun tapRow(list: RecyclerView, text: String) {
    assertTrue("no row '$text' in ${rows(list)}", Host.until { rowOf(list, text) != null })
    rowOf(list, text)!!.performClick()
    Host.run(300)
}

/** The row showing [text] in any list of the current screen. */
fun rowOnScreen(text: String, root: View? = Host.current?.window?.decorView): View? = when (root) {
    is RecyclerView -> rowOf(root, text)
    is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { rowOnScreen(text, root.getChildAt(it)) }.firstOrNull()
    else -> null
}

/** Taps the row showing [text] in a list of the current screen, once it is there. */
fun tapRowOnScreen(text: String) {
    assertTrue("no row '$text' on ${Host.current?.javaClass?.simpleName}", Host.until { rowOnScreen(text) != null })
    rowOnScreen(text)!!.performClick()
    Host.run(300)
}

/** The list of the current screen's tab page made for [category] ("N" current, "O" past). */
fun tabList(category: String): RecyclerView {
    val pages = (Host.current as FragmentActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
    return pages.first { it.arguments?.getString("category") == category }.view as RecyclerView
}

/** Runs the drawer's slide to its end, as the frames the host does not draw would. */
private fun settle(drawer: DrawerLayout) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    drawer.computeScroll()
    Host.run(100)
}

/** Opens an item of MainActivity's drawer by its label. */
fun openFromDrawer(label: String) {
    val drawer = Host.current!!.findViewById<DrawerLayout>(R.id.drawer_layout)
    drawer.openDrawer(GravityCompat.START)
    settle(drawer)
    tapRow(Host.current!!.findViewById(R.id.nav_bar_recycler_view), label)
    settle(drawer)
}

/** Selects a tab of the current screen's TabLayout. */
fun selectTab(index: Int) {
    Host.current!!.findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.select()
    Host.run(300)
}

/** Pulls [list] down from its top, as a user does to refresh it. */
fun pullDown(list: View) {
    val t = SystemClock.uptimeMillis()
    val x = list.width / 2f
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 200f, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 400f, 0))
}

/** Taps an item of the current screen's toolbar menu, which must show it. */
fun tapMenu(id: Int) {
    Host.run(100)
    val item = Host.current!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    assertTrue("menu item not shown", item?.isVisible == true)
    shadowOf(Host.current!!).clickMenuItem(id)
    Host.run(300)
}

/** The texts of the dialog on screen, if one shows. */
fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { shownTexts(it.window!!.decorView) } ?: emptyList()

/** Answers the confirmation dialog on screen. */
fun answerDialog(action: DialogAction) {
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
    Host.run(300)
}

/** Picks a day and a time with the date picker that [field] opens and the time picker that follows it. */
fun pickDateTime(field: View, at: Calendar) {
    field.performClick()
    Host.run(100)
    val date = ShadowDialog.getLatestDialog() as DatePickerDialog
    date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Host.run(200)
    val time = ShadowDialog.getLatestDialog() as TimePickerDialog
    time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Host.run(200)
}

/** Today moved by [days] at [hour]:[minute]. */
fun day(days: Int, hour: Int, minute: Int = 0): Calendar = Calendar.getInstance().apply {
    add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
}
