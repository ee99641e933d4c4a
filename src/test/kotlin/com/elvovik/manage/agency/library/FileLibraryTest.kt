/*
 * Drives the file library and the event files screens end to end through the shared step helpers.
 * Each test signs in, then taps rows, menus and pickers, and checks three things: the texts on
 * screen, the intents the app hands to other apps in Host.external, and what the test server
 * keeps. A failure is forced by adding a server handler name to agencyserver.Server.failing before
 * the action that should fail. Folder tests start from openLibrary, and event tests start from
 * openEventFiles. Both rely on the seeded folders, files and the event "Quarterly Kick-off".
 */
package com.elvovik.manage.agency.library

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.ListFileActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.ViewImageActivity
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.waitFor
import com.github.kittinunf.fuel.core.FuelManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FileLibraryTest : AppTest() {
    /**
     * The library's list; tapInRow and rowOf look up the library rows in it.
     */
    private val list = R.id.new_file_recycler_view

    private fun openLibrary(user: String = "admin", password: String = "admin123") {
        signIn(user, password)
        openFromDrawer("File")
    }

    /**
     * The safe casts make each miss give false rather than throw: another screen is current, the
     * view is missing, the drawable is not a bitmap, or it has no bitmap yet. Host.until can then
     * keep checking until the picture has loaded.
     */
    private fun shownPicture(): Boolean = Host.until {
        val a = Host.current as? ViewImageActivity
        (a?.findViewById<ImageView>(R.id.imgDisplay)?.drawable as? BitmapDrawable)?.bitmap != null
    }

    @Test
    fun foldersOpenAndPhotosShowFullScreen() {
        openLibrary()
        assertTrue(waitFor("Product brochures"))
        assertTrue(waitFor("Sales team material"))
        tapInRow(list, "Product brochures")
        assertTrue(waitFor("brochure-cover.png"))
        // Opening a folder replaces the top level in the same list, so a sibling folder is no
        // longer shown.
        assertFalse("Sales team material" in screenTexts())

        tapInRow(list, "brochure-cover.png")
        assertTrue(Host.until { Host.current is ViewImageActivity })
        assertTrue(shownPicture())
        // turned sideways, the viewer is made again from the same start and still shows it
        Host.controllers.last().recreate()
        assertTrue(shownPicture())
    }

    @Test
    fun renameAfterAFailedUploadSendsOnlyTheNewName() {
        openLibrary()
        tapInRow(list, "Product brochures")
        assertTrue(waitFor("brochure-cover.png"))
        // While the upload handler is in the failing set, the document upload below fails on the
        // server.
        agencyserver.Server.failing += "AMS_FileRepoHandler"
        tapMenu(R.id.action_add_item)
        tap(R.id.document_upload)
        pick("price-list.pdf", "price list".toByteArray())
        Host.run(1000)
        agencyserver.Server.failing.clear()

        // The row's edit button opens the same name panel that folders use, with the file's name
        // in new_folder_name.
        tapInRow(list, "brochure-cover.png", R.id.edit_btn)
        Host.current!!.findViewById<EditText>(R.id.new_folder_name).setText("cover.png")
        tap(R.id.file_confirm)
        assertTrue(waitFor("cover.png"))
        assertFalse("brochure-cover.png" in screenTexts())
    }

    @Test
    fun documentUploadedIntoFolderOpensThroughFileProvider() {
        openLibrary()
        tapInRow(list, "Product brochures")
        assertTrue(waitFor("brochure-cover.png"))
        tapMenu(R.id.action_add_item)
        tap(R.id.document_upload)
        // Choosing a document upload starts a chooser, which the host records as an external
        // start.
        assertEquals(Intent.ACTION_CHOOSER, Host.external.last().intent.action)
        val content = "price list 2019".toByteArray()
        // pick writes the bytes under Downloads/picked and answers the chooser with a FileProvider
        // content Uri for that file.
        pick("price-list.pdf", content)
        assertTrue(waitFor("price-list.pdf"))

        // the tabs filter the level: documents, then pictures
        val tabs = Host.current!!.findViewById<TabLayout>(R.id.individual)
        // Each Host.run after a tab select lets the filtered list redraw before screenTexts reads
        // it.
        tabs.getTabAt(2)!!.select(); Host.run(300)
        assertTrue("price-list.pdf" in screenTexts() && "brochure-cover.png" !in screenTexts())
        tabs.getTabAt(3)!!.select(); Host.run(300)
        assertTrue("brochure-cover.png" in screenTexts() && "price-list.pdf" !in screenTexts())
        tabs.getTabAt(0)!!.select(); Host.run(300)

        tapInRow(list, "price-list.pdf")
        // viewedBytes reads the Uri of the latest ACTION_VIEW start, so equal bytes show that the
        // upload, download and open kept the content unchanged.
        assertArrayEquals(content, viewedBytes())
        val view = Host.external.last().intent
        // Another app can open the content Uri only if it comes from the app's FileProvider and
        // carries the read grant flag.
        assertEquals("com.elvovik.manage.agency.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun libraryThatFailsToLoadSaysSo() {
        // The failure is set before the library first loads, so the load itself fails.
        // failureReported then waits for both the toast and the progress bar being hidden.
        agencyserver.Server.failing += "AMS_GetFileRepoLibrary"
        openLibrary()
        assertTrue(failureReported())
    }

    @Test
    fun folderIsCreatedRenamedAndDeleted() {
        openLibrary()
        assertTrue(waitFor("Product brochures"))
        tapMenu(R.id.action_add_item)
        tap(R.id.folder_upload)
        Host.current!!.findViewById<EditText>(R.id.new_folder_name).setText("Claim forms")
        tap(R.id.file_confirm)
        assertTrue(waitFor("Claim forms"))

        tapInRow(list, "Claim forms", R.id.edit_btn)
        val name = Host.current!!.findViewById<EditText>(R.id.new_folder_name)
        // The edit panel comes prefilled with the folder's current name.
        assertEquals("Claim forms", name.text.toString())
        name.setText("Claims 2019")
        tap(R.id.file_confirm)
        assertTrue(waitFor("Claims 2019"))
        assertFalse("Claim forms" in screenTexts())

        tapInRow(list, "Claims 2019", R.id.delete_btn)
        // The delete button asks first; the positive button of the MaterialDialog confirms.
        answerDialog(DialogAction.POSITIVE)
        assertTrue(waitGone("Claims 2019"))
        assertTrue("Product brochures" in screenTexts())
    }

    @Test
    fun topLevelUploadIsSharedWithTheChosenGroups() {
        openLibrary()
        assertTrue(waitFor("Product brochures"))
        tapMenu(R.id.action_add_item)
        tap(R.id.document_upload)
        // At the top level a picked file is held in the panel, counted in no_of_file, until groups
        // are chosen and confirmed.
        pick("team-rules.pdf", "rules".toByteArray())
        // at the top level the pick waits for the groups
        assertEquals("1", Host.current!!.findViewById<TextView>(R.id.no_of_file).text.toString())
        tap(R.id.show_group)
        // The add button on the group's row in the selection list adds that group. Back returns to
        // the panel, which then counts one group.
        tapInRow(R.id.select_recycler_view, "Sales Team", R.id.add_btn)
        Host.current!!.onBackPressed()
        Host.run(500)
        assertEquals("1", Host.current!!.findViewById<TextView>(R.id.no_of_grp).text.toString())
        tap(R.id.file_confirm)
        assertTrue(waitFor("team-rules.pdf"))

        // the server keeps the group: the edit panel shows it again
        tapInRow(list, "team-rules.pdf", R.id.edit_btn)
        assertEquals("1", Host.current!!.findViewById<TextView>(R.id.no_of_grp).text.toString())
    }

    @Test
    fun agentSeesOnlyFoldersSharedWithHisGroupsAndCannotChangeThem() {
        // An agent account. rowOf below looks only at rows already laid out, with no scrolling, so
        // the folder must be on screen.
        openLibrary("dora", "dora123")
        assertTrue(waitFor("Product brochures"))
        assertFalse("Sales team material" in screenTexts())
        val row = rowOf(Host.current!!.findViewById(list), "Product brochures")!!
        assertEquals(View.GONE, row.findViewById<View>(R.id.edit_btn).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.delete_btn).visibility)
        // menuItem gives null when the add item is missing or hidden.
        assertNull(menuItem(R.id.action_add_item))
    }

    /**
     * Uses the default sign-in, opens the seeded event and uses its file action, which must open
     * ListFileActivity titled with the event.
     */
    private fun openEventFiles() {
        signIn()
        openFromDrawer("Event")
        tapInRow(R.id.event_recycler_view, "Quarterly Kick-off")
        tapMenu(R.id.action_file)
        assertTrue(Host.until { Host.current is ListFileActivity })
        assertTrue(waitFor("Quarterly Kick-off"))
    }

    @Test
    fun eventFilesShowInTabsAndTakeUploads() {
        openEventFiles()

        // photos tab: the seeded venue photo, full screen on a tap
        Host.current!!.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Host.run(500)
        // The files screen is kept so that, after the viewer closes, the check is for this same
        // instance and not just any screen.
        val files = Host.current!!
        tapPhoto(files)
        assertTrue(shownPicture())
        Host.current!!.finish()
        assertTrue(Host.until { Host.current === files })

        // documents tab: a picked document is uploaded, listed, opened and deleted
        tapMenu(R.id.action_add_item)
        tap(R.id.stat_1_layout)
        val content = "agenda".toByteArray()
        // The base headers are taken before the upload starts, to compare with afterwards.
        val headers = FuelManager.instance.baseHeaders
        pick("agenda.pdf", content)
        Host.current!!.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        assertTrue(waitFor("agenda.pdf"))
        // the upload's multipart header is not left on the app's later requests
        assertEquals(headers, FuelManager.instance.baseHeaders)
        // The event's documents are listed in polls_recycler_view.
        tapInRow(R.id.polls_recycler_view, "agenda.pdf")
        assertArrayEquals(content, viewedBytes())

        tapInRow(R.id.polls_recycler_view, "agenda.pdf", R.id.delete_btn)
        answerDialog(DialogAction.POSITIVE)
        assertTrue(waitGone("agenda.pdf"))
    }

    @Test
    fun eventFilesThatFailToLoadOrUploadSaySo() {
        // The event file list load fails first. The upload failure is then added while the load
        // failure stays in the set.
        agencyserver.Server.failing += "AMS_GetFileListByGroup"
        openEventFiles()
        assertTrue(failureReported())

        agencyserver.Server.failing += "AMS_FileHandler"
        ShadowToast.reset()
        tapMenu(R.id.action_add_item)
        tap(R.id.stat_1_layout)
        pick("agenda.pdf", "agenda".toByteArray())
        assertTrue(failureReported())
        // A failed upload must also hide the upload's own horizontal progress bar.
        assertEquals(View.GONE, Host.current!!.findViewById<View>(R.id.horizon_progress_bar).visibility)
    }

    private fun tapPhoto(files: android.app.Activity) {
        // isShown is true only once the photo tile and all its parents are visible. findViewById
        // then clicks the first tile found.
        val photo = Host.until { files.findViewById<View?>(R.id.photo)?.isShown == true }
        assertTrue("a photo tile", photo)
        files.findViewById<View>(R.id.photo).performClick()
        assertTrue(Host.until { Host.current is ViewImageActivity })
    }
}
