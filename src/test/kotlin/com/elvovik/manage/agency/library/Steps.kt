package com.elvovik.manage.agency.library

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.texts
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/* Steps a user takes on the file, news, log and user-management screens, shared by their tests. */

/** Waits until the app has told the user a request failed and the current screen's loading dots are gone. */
fun failureReported(): Boolean = Host.until {
    ShadowToast.getTextOfLatestToast() == Host.app.getString(R.string.please_try_again) &&
        Host.current?.findViewById<View>(R.id.progress_bar)?.visibility != View.VISIBLE
}

/** Waits until the current screen no longer shows [text]. */
fun waitGone(text: String, ms: Long = 10000): Boolean = Host.until(ms) { text !in screenTexts() }

/** The row of [list] that shows [text]. */
fun rowOf(list: RecyclerView, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }

/** Taps the view [id] in the row of the current screen's list [listId] that shows [text], scrolling down to it. */
fun tapInRow(listId: Int, text: String, id: Int = R.id.container) {
    val list = Host.current!!.findViewById<RecyclerView>(listId)
    assertTrue("no row '$text' in ${texts(list)}", Host.until { rowOf(list, text) != null || list.scrollBy(0, list.height / 2).let { false } })
    rowOf(list, text)!!.findViewById<View>(id).performClick()
    Host.run(500)
}

/** Opens MainActivity's drawer. */
fun openDrawer() {
    val drawer = Host.current!!.findViewById<DrawerLayout>(R.id.drawer_layout)
    // the slide starts the drawer's state change, when the app fills the drawer; the host draws
    // no frames to run the slide, so it is ended at once
    drawer.openDrawer(GravityCompat.START)
    Host.run(100)
    drawer.openDrawer(GravityCompat.START, false)
    Host.run(100)
}

/** Opens an item of MainActivity's drawer by its label. */
fun openFromDrawer(label: String) {
    openDrawer()
    val drawer = Host.current!!.findViewById<DrawerLayout>(R.id.drawer_layout)
    tapInRow(R.id.nav_bar_recycler_view, label)
    // the app closes the drawer with a slide, ended at once here too
    drawer.closeDrawer(GravityCompat.START, false)
    Host.run(100)
}

/** The item [id] of the current screen's toolbar menu, if the toolbar shows it. */
fun menuItem(id: Int): MenuItem? {
    Host.run(100)
    return Host.current!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)?.takeIf { it.isVisible }
}

/** Taps an item of the current screen's toolbar menu. */
fun tapMenu(id: Int) {
    assertTrue("menu item shown", menuItem(id) != null)
    Host.current!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    Host.run(300)
}

/** Taps view [id] of the current screen. */
fun tap(id: Int) {
    Host.current!!.findViewById<View>(id).performClick()
    Host.run(300)
}

/** Answers the confirmation dialog on screen. */
fun answerDialog(action: DialogAction) {
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
    Host.run(300)
}

/** The device's public Download directory, where the app saves what it opens. */
fun downloads(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

/**
 * Answers the document or photo picker the app opened with one file, the way a picker does: a
 * content:// Uri that names the file and opens it (here one the device's FileProvider serves).
 */
fun pick(name: String, bytes: ByteArray) {
    val file = File(downloads(), "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    val uri: Uri = FileProvider.getUriForFile(Host.app, "com.elvovik.manage.agency.fileprovider", file)
    Host.answer(android.app.Activity.RESULT_OK, Intent().setData(uri))
    Host.run(300)
}

/** The bytes behind the Uri of an ACTION_VIEW start the app handed on, read as the viewer app would. */
fun viewedBytes(): ByteArray {
    assertTrue(Host.until { Host.external.any { it.intent.action == Intent.ACTION_VIEW } })
    val view = Host.external.last { it.intent.action == Intent.ACTION_VIEW }.intent
    return Host.app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
}
