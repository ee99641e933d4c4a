/*
 * Tests the group screens: the group list with member counts, opening a group in
 * CreateGroupActivity, creating one with a photo, members and admins, editing and deleting, who
 * may see the Group entry, and failed loads and saves. Steps from the task package and AppTest
 * drive the screens. pick opens ContactActivity from a form line, taps names there and returns.
 * GraphicsMode NATIVE gives bitmaps real pixels, which isRed needs to check the colour of the
 * picked photo.
 */
package com.elvovik.manage.agency.group

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.CreateGroupActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.task.confirm
import com.elvovik.manage.agency.task.listTexts
import com.elvovik.manage.agency.task.menu
import com.elvovik.manage.agency.task.openDrawer
import com.elvovik.manage.agency.task.openDrawerItem
import com.elvovik.manage.agency.task.tap
import com.elvovik.manage.agency.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupJobsTest : AppTest() {
    /**
     * signIn returns the main activity, and openDrawerItem opens Group from its drawer. The
     * defaults sign in as admin.
     */
    private fun openGroups(user: String = "admin", password: String = "admin123") = openDrawerItem(signIn(user, password), "Group")

    private fun text(id: Int) = Host.current!!.findViewById<TextView>(id).text.toString()

    /** Opens the contact picker from [line], taps [names] there and comes back. */
    private fun pick(line: Int, vararg names: String) {
        // Host.run(500) after each screen change lets the next activity come up before the test
        // checks it.
        Host.current!!.findViewById<View>(line).performClick()
        Host.run(500)
        assertTrue(Host.current is ContactActivity)
        names.forEach { tap(it) }
        Host.current!!.onBackPressed()
        Host.run(500)
    }

    /** Leaves the group form (confirming the discard dialog) back to the group list. */
    private fun leaveForm() {
        Host.current!!.onBackPressed()
        Host.run(300)
        confirm()
        assertTrue(Host.until { Host.current is MainActivity })
    }

    /**
     * Samples the centre pixel and counts it as red when red is above 200 and green below 60. A
     * drawable that is not a BitmapDrawable counts as not red.
     */
    private fun isRed(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap?.let { Color.red(it.getPixel(it.width / 2, it.height / 2)) > 200 && Color.green(it.getPixel(it.width / 2, it.height / 2)) < 60 } == true

    @Test
    fun groupListShowsTheGroupsAndATapOpensOne() {
        openGroups()
        assertTrue(waitFor("Case Submissions"))
        // listTexts yields each row's name followed by its count: Sales Team 5, All Staff 7, Case
        // Submissions 7.
        assertEquals(listOf("Sales Team", "5", "All Staff", "7", "Case Submissions", "7"), listTexts(R.id.group_recycler_view))
        tap("All Staff")
        assertTrue(Host.current is CreateGroupActivity)
        assertEquals("Everyone in the agency", text(R.id.group_desc))
        // Admins and members sit in separate lists. The member list is read only after the admin
        // list has loaded.
        assertTrue(Host.until { listTexts(R.id.admin_group_member_recycler_view) == listOf("Alice Admin", "Sally Secretary") })
        assertEquals(listOf("Amy Chan", "Ben Wong", "Carl Lee", "Dora Ho", "Eric Lam"), listTexts(R.id.group_member_recycler_view))
    }

    @Test
    fun groupEntryIsForAdminAndSecretaryOnly() {
        // sally can reach the group list. amy's drawer then has Task but no Group entry.
        openGroups("sally", "sally123")
        assertTrue(waitFor("All Staff"))
        val amy = signIn("amy", "amy123")
        openDrawer(amy)
        val entries = listTexts(R.id.nav_bar_recycler_view)
        assertTrue("Task" in entries)
        assertFalse("Group" in entries)
    }

    @Test
    fun createGroupWithPhotoMembersAndAdmins() {
        openGroups()
        assertTrue(waitFor("Sales Team"))
        menu(R.id.action_add_item)
        assertTrue(Host.current is CreateGroupActivity)
        // the company's admins start as the group's admins
        assertEquals(listOf("Alice Admin"), listTexts(R.id.admin_group_member_recycler_view))

        Host.current!!.findViewById<View>(R.id.add_image).performClick()
        Host.run(200)
        val photo = File(Host.app.filesDir, "team.png")
        // An all-red 60×60 PNG turns isRed into a check that the picked file is the one shown.
        photo.outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Host.run(300)
        assertTrue(isRed(Host.current!!.findViewById(R.id.image_large)))
        // the picked picture is decoded at a third of its size
        assertEquals(20, (Host.current!!.findViewById<ImageView>(R.id.image_large).drawable as BitmapDrawable).bitmap.width)

        Host.current!!.findViewById<EditText>(R.id.group_name).setText("Marketing")
        Host.current!!.findViewById<EditText>(R.id.group_desc).setText("Campaign team")
        // Two members are picked, plus one admin on top of Alice Admin, so both counts read 2.
        pick(R.id.group_line, "Ben Wong", "Dora Ho")
        assertEquals("2", text(R.id.no_of_grp))
        pick(R.id.admin_group_line, "Amy Chan")
        assertEquals("2", text(R.id.admin_no_of_grp))
        menu(R.id.action_save)

        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(waitFor("Marketing"))
        tap("Marketing")
        assertEquals("Campaign team", text(R.id.group_desc))
        // Reopening from the list shows what the server stored, photo included.
        assertTrue(Host.until { listTexts(R.id.group_member_recycler_view) == listOf("Ben Wong", "Dora Ho") })
        assertEquals(listOf("Alice Admin", "Amy Chan"), listTexts(R.id.admin_group_member_recycler_view))
        assertTrue(Host.until { isRed(Host.current!!.findViewById(R.id.image_large)) })
    }

    @Test
    fun pickedMembersStayWhenTheFormTurns() {
        openGroups()
        assertTrue(waitFor("Sales Team"))
        menu(R.id.action_add_item)
        pick(R.id.group_line, "Ben Wong")
        val members = listTexts(R.id.group_member_recycler_view)
        val admins = listTexts(R.id.admin_group_member_recycler_view)
        assertTrue(members.isNotEmpty())
        // Recreating the last activity rebuilds the form, and both picked lists must come back
        // unchanged.
        Host.controllers.last().recreate()
        Host.run(500)
        assertEquals(members, listTexts(R.id.group_member_recycler_view))
        assertEquals(admins, listTexts(R.id.admin_group_member_recycler_view))
    }

    @Test
    fun editedGroupShowsItsStoredMembersAndDeletedGroupLeaves() {
        openGroups()
        tap("Sales Team")
        assertTrue(Host.until { "Eric Lam" in listTexts(R.id.group_member_recycler_view) })
        // someone already a member cannot also be made an admin
        pick(R.id.admin_group_line, "Ben Wong")
        assertEquals("Selected as member", latestToast())
        // Tapping Eric Lam, an existing member, in the picker takes him out. The list count falls
        // from 5 to 4, and only Ben Wong and Carl Lee are left as members.
        pick(R.id.group_line, "Eric Lam")
        Host.current!!.findViewById<EditText>(R.id.group_desc).setText("Amy's unit, Kowloon")
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })
        assertTrue(Host.until { listTexts(R.id.group_recycler_view).take(2) == listOf("Sales Team", "4") })

        tap("Sales Team")
        assertTrue(Host.until { listTexts(R.id.group_member_recycler_view) == listOf("Ben Wong", "Carl Lee") })
        assertEquals("Amy's unit, Kowloon", text(R.id.group_desc))
        // The remove option is the row with this text. After the confirmation and a pause, Sales
        // Team is gone from the list while All Staff stays.
        tap("Remove this group?")
        confirm()
        assertTrue(Host.until { Host.current is MainActivity })
        Host.run(1500)
        assertFalse("Sales Team" in screenTexts())
        assertTrue("All Staff" in screenTexts())
    }

    @Test
    fun emptyGroupNameIsRefused() {
        openGroups()
        menu(R.id.action_add_item)
        // Saving with nothing typed keeps the form open and puts the error on the name's title
        // label.
        menu(R.id.action_save)
        assertTrue(Host.current is CreateGroupActivity)
        assertEquals("This field cannot be empty", Host.current!!.findViewById<TextView>(R.id.group_name_title).error.toString())
    }

    @Test
    fun groupListAndMembersThatFailToLoadSayPleaseTryAgain() {
        val main = signIn()
        // Only the group list fetch fails, and the progress bar must end up hidden.
        agencyserver.Server.failing += "AMS_GetGroupList"
        openDrawerItem(main, "Group")
        assertTrue(toldToTryAgain())
        assertFalse(main.findViewById<View>(R.id.progress_bar).isShown)

        // the list keeps the groups the main screen loaded
        agencyserver.Server.failing.clear()
        agencyserver.Server.failing += "AMS_GetGroupMemberList"
        // Only the member fetch fails. The form still opens and shows the description it got from
        // the list.
        tap("All Staff")
        assertTrue(Host.current is CreateGroupActivity)
        assertTrue(toldToTryAgain())
        assertEquals("Everyone in the agency", text(R.id.group_desc))
    }

    @Test
    fun aFailedGroupSaveKeepsTheFormToSaveAgain() {
        openGroups()
        tap("Sales Team")
        assertTrue(Host.until { "Eric Lam" in listTexts(R.id.group_member_recycler_view) })
        Host.current!!.findViewById<EditText>(R.id.group_desc).setText("Amy's unit, Kowloon")
        // Only the member-add request fails, so the save stops on the form. The second save, with
        // failing cleared, stores the new description.
        agencyserver.Server.failing += "AMS_AddMutiGroupMember"
        menu(R.id.action_save)
        assertTrue(toldToTryAgain())
        assertTrue(Host.current is CreateGroupActivity)
        assertTrue(Host.current!!.findViewById<View>(R.id.group_desc).isShown)

        agencyserver.Server.failing.clear()
        menu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })
        tap("Sales Team")
        assertEquals("Amy's unit, Kowloon", text(R.id.group_desc))
    }
}
