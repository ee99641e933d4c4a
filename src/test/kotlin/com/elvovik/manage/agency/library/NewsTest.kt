/*
 * Tests company news on the home screen. It covers the list and detail screens sharing texts
 * through a chooser, and an admin creating, editing and deleting news. It also covers the form
 * refusing an empty title or reversed dates, load and save failures, and an agent who can only
 * read. Dates are picked through the shown DatePickerDialog and returned as yyyy-MM-dd strings, so
 * the list can be checked for the same range.
 */
package com.elvovik.manage.agency.library

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.CreateNewsActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.NewsDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class NewsTest : AppTest() {
    /**
     * The news list on the home screen.
     */
    private val list = R.id.news_recycler_view

    /** Signs in and opens the home screen, whose first tab is the company news. */
    private fun openNews(user: String = "admin", password: String = "admin123") {
        signIn(user, password)
        openFromDrawer("Home")
        assertTrue(waitFor("New medical plan launched"))
    }

    private fun openDetail(title: String) {
        tapInRow(list, title)
        assertTrue(Host.until { Host.current is NewsDetailActivity })
        assertTrue(waitFor(title))
    }

    /** The text the share chooser the app opened would hand on. */
    private fun sharedText(): String {
        // The app shares through a chooser wrapping an ACTION_SEND intent, and its EXTRA_TEXT is
        // what a target app receives. The non-null assertions fail the test when either extra is
        // missing.
        val chooser = Host.external.last().intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Calendar.add rolls over the ends of months and years. Calendar and updateDate both use
     * months counted from zero, so the month passes through unchanged.
     */
    private fun pickDate(field: Int, daysAhead: Int): String {
        tap(field)
        val day = Calendar.getInstance().apply { add(Calendar.DATE, daysAhead) }
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(200)
        return SimpleDateFormat("yyyy-MM-dd").format(day.time)
    }

    private fun field(id: Int) = Host.current!!.findViewById<EditText>(id)

    @Test
    fun newsListOpensDetailAndShares() {
        openNews()
        assertTrue(waitFor("Top agents of the quarter"))
        tapInRow(list, "Top agents of the quarter", R.id.share)
        // The row's share text starts with an empty line and then gives the title and the
        // description, each on its own line.
        assertEquals("\nTop agents of the quarter\nCongratulations to Amy and Dora for leading the quarterly ranking.", sharedText())

        openDetail("New medical plan launched")
        assertTrue(waitFor("Our new medical plan is available for sale from this month. See the brochure folder for details."))
        tapMenu(R.id.action_share)
        // The detail's share text starts with the picture's URL instead of an empty line.
        assertTrue(sharedText().startsWith("http://x.elvovik.com/files/seed/news301.png\nNew medical plan launched\n"))
    }

    @Test
    fun adminCreatesNews() {
        openNews()
        tap(R.id.add_news)
        assertTrue(Host.until { Host.current is CreateNewsActivity })
        field(R.id.news_title).setText("Office closed on Friday")
        field(R.id.news_desc).setText("The office is closed for the public holiday.")
        // Starts tomorrow and ends three days ahead, so the range is valid.
        val start = pickDate(R.id.top_left, 1)
        val end = pickDate(R.id.top_right, 3)
        // a picked picture is decoded at a third of its size
        tap(R.id.add_image)
        // The picture is a 60 by 60 PNG made in memory, so a third of its width is 20.
        pick("cover.png", ByteArrayOutputStream().also { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        assertEquals(20, (Host.current!!.findViewById<ImageView>(R.id.image_large).drawable as BitmapDrawable).bitmap.width)
        tapMenu(R.id.action_save)
        // A successful save closes the form and returns to MainActivity.
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Office closed on Friday"))
        assertTrue(waitFor("$start - $end"))
    }

    @Test
    fun newsThatFailsToLoadOrSaveSaysSo() {
        agencyserver.Server.failing += "AMS_GetNewsList"
        signIn()
        openFromDrawer("Home")
        // After the list fails to load, the add button still opens the form.
        assertTrue(failureReported())

        agencyserver.Server.failing += "AMS_NewsHandler"
        tap(R.id.add_news)
        assertTrue(Host.until { Host.current is CreateNewsActivity })
        field(R.id.news_title).setText("Office closed on Friday")
        // Clearing the list failure's toast makes sure the next check sees the save failure.
        ShadowToast.reset()
        tapMenu(R.id.action_save)
        assertTrue(failureReported())
        // A failed save leaves the form open.
        assertTrue(Host.current is CreateNewsActivity)
    }

    @Test
    fun editedNewsComesBackToItsDetailAndList() {
        openNews()
        openDetail("Top agents of the quarter")
        tapMenu(R.id.action_more)
        tap(R.id.stat_2_layout)
        assertTrue(Host.until { Host.current is CreateNewsActivity })
        assertEquals("Top agents of the quarter", field(R.id.news_title).text.toString())
        // The form is prefilled with the seeded start date of the news being edited.
        assertEquals("2018-12-01", Host.current!!.findViewById<TextView>(R.id.start_date).text.toString())
        field(R.id.news_title).setText("Top agents of Q4")
        tapMenu(R.id.action_save)

        // Saving an edit returns to the detail screen. Finishing that screen shows the list, which
        // must also show only the new title.
        assertTrue(Host.until { Host.current is NewsDetailActivity })
        assertTrue(waitFor("Top agents of Q4"))
        Host.current!!.finish()
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Top agents of Q4"))
        assertFalse("Top agents of the quarter" in screenTexts())
    }

    @Test
    fun deletedNewsLeavesTheList() {
        openNews()
        openDetail("Top agents of the quarter")
        tapMenu(R.id.action_more)
        tap(R.id.stat_1_layout)
        answerDialog(DialogAction.POSITIVE)
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitGone("Top agents of the quarter"))
        assertTrue("New medical plan launched" in screenTexts())
    }

    @Test
    fun formRefusesEmptyTitleAndReversedDates() {
        openNews()
        tap(R.id.add_news)
        // Saving the empty form keeps the form open and puts the error on the title label, not on
        // the field.
        tapMenu(R.id.action_save)
        val create = Host.current!!
        assertTrue(create is CreateNewsActivity)
        assertEquals("This field cannot be empty", create.findViewById<TextView>(R.id.news_title_title).error?.toString())

        field(R.id.news_title).setText("Backwards")
        // A start three days ahead and an end one day ahead make the range reversed. Saving then
        // moves the error from the title to the date label.
        pickDate(R.id.top_left, 3)
        pickDate(R.id.top_right, 1)
        tapMenu(R.id.action_save)
        assertTrue(Host.current === create)
        assertNull(create.findViewById<TextView>(R.id.news_title_title).error)
        assertEquals("Invalid time range", create.findViewById<TextView>(R.id.date_title).error?.toString())

        create.finish()
        assertTrue(Host.until { Host.current is MainActivity })
        // waitFor with a 2000 ms limit gives false because the reversed form was never saved.
        assertFalse(waitFor("Backwards", 2000))
    }

    @Test
    fun agentReadsNewsButCannotChangeIt() {
        openNews("amy", "amy123")
        // For an agent the add button is not shown, and the detail screen has share but no more
        // menu.
        assertFalse(Host.current!!.findViewById<android.view.View>(R.id.add_news).isShown)
        openDetail("New medical plan launched")
        assertTrue(menuItem(R.id.action_share) != null)
        assertNull(menuItem(R.id.action_more))
    }
}
