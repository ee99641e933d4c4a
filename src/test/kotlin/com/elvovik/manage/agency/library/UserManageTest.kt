/*
 * Drives User Management against the fake agency server. It lists users and, behind a switch,
 * pending users, whose QR code is decoded back to JSON with zxing. It also creates, edits and
 * validates users through CreateUserActivity. Each test signs in and opens the screen from the
 * drawer. Entries in the server's failing set make the named servlets fail, and they stay in
 * effect for the rest of the test. Waits on Host let the asynchronous requests land before
 * anything is asserted.
 */
package com.elvovik.manage.agency.library

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.CreateUserActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.screenTexts
import com.elvovik.manage.agency.waitFor
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode draws real pixels into bitmaps; without it, the QR bitmap would carry
 * nothing for zxing to decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserManageTest : AppTest() {
    private val list = R.id.user_recycler_view

    private fun openUsers() {
        signIn()
        openFromDrawer("User Management")
        assertTrue(waitFor("Amy Chan"))
    }

    private fun showPending(on: Boolean) {
        Host.current!!.findViewById<Switch>(R.id.show_switch).isChecked = on
        // Gives the list reload triggered by the switch time to arrive before the caller looks for
        // rows.
        Host.run(500)
    }

    private fun spinner(id: Int) = Host.current!!.findViewById<Spinner>(id)

    /**
     * Reads every adapter item through toString, so labels compare as the spinner shows them.
     */
    private fun options(id: Int): List<String> = spinner(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun select(id: Int, label: String) {
        // The label must be one of options(id); a label that is not there yields index -1.
        spinner(id).setSelection(options(id).indexOf(label))
        Host.run(100)
    }

    private fun field(id: Int) = Host.current!!.findViewById<EditText>(id)

    /** Waits for CreateUserActivity with the form the server's options filled. */
    private fun form(): CreateUserActivity {
        // Elvis binds tighter than the comparison, so a spinner with no adapter counts as 0
        // options and the wait goes on until the server's options have filled the role list.
        assertTrue(Host.until { Host.current is CreateUserActivity && spinner(R.id.role).adapter?.count ?: 0 > 0 })
        return Host.current as CreateUserActivity
    }

    /** The JSON the QR code on screen carries, read as a scanner would. */
    private fun qrShown(): JSONObject {
        val qr = Host.current!!.findViewById<View>(R.id.qrcode_frame)
        assertTrue(qr.isShown)
        val bitmap = (qr.findViewById<ImageView>(R.id.qrcode).drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride of the bitmap width, which is the
        // ARGB layout RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // HybridBinarizer turns luminance into black and white for QRCodeReader, and the decoded
        // text must be a JSON object.
        return JSONObject(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text)
    }

    @Test
    fun usersAndPendingUsersWithTheirQrCode() {
        openUsers()
        val shown = screenTexts()
        // The main list holds active users only, so the bot account and the pending user must both
        // be absent.
        assertTrue(shown.containsAll(listOf("Users", "Alice Admin", "Ben Wong", "Sally Secretary")))
        assertFalse("Agency Bot" in shown)
        assertFalse("Frank Yu" in shown)

        showPending(true)
        assertTrue(waitFor("Pending Users"))
        tapInRow(list, "Frank Yu")
        // The frame is taken before decoding so the same view can be checked as hidden after
        // close.
        val qr = Host.current!!.findViewById<View>(R.id.qrcode_frame)
        val json = qrShown()
        assertEquals("frank", json.getString("USERKEY"))
        assertEquals("DEMO", json.getString("COMPANY_ID"))
        assertEquals("amy", json.getString("M_RECRUITED_BY"))
        qr.findViewById<View>(R.id.close).performClick()
        Host.run(200)
        assertFalse(qr.isShown)
    }

    @Test
    fun createdUserWaitsAsPendingWithTheChosenOptions() {
        openUsers()
        tap(R.id.create_btn)
        form()
        assertEquals(listOf("Admin", "Secretary", "Agent"), options(R.id.role))
        assertEquals(listOf("No record", "Agency Director", "Unit Manager", "Agent", "Staff"), options(R.id.user_title))
        // Only containsAll is used, since the recruiter list holds every user and not just these.
        assertTrue(options(R.id.recruited_by).containsAll(listOf("No record", "Amy Chan", "Dora Ho")))
        field(R.id.userkey).setText("gina")
        field(R.id.userdesc).setText("Gina Ho")
        select(R.id.role, "Agent")
        select(R.id.user_title, "Agent")
        select(R.id.recruited_by, "Dora Ho")
        tapMenu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })

        showPending(true)
        assertTrue(waitFor("Gina Ho"))
        tapInRow(list, "Gina Ho")
        val json = qrShown()
        assertEquals("gina", json.getString("USERKEY"))
        // The spinner labels chosen above come back as keys: role Agent as AGENT, title Agent as
        // AG, and the recruiter as their userkey.
        assertEquals("AGENT", json.getString("SECURITYKEY"))
        assertEquals("AG", json.getString("M_TITLE_KEY"))
        assertEquals("dora", json.getString("M_RECRUITED_BY"))
    }

    @Test
    fun editedUserComesBackInTheList() {
        openUsers()
        tapInRow(list, "Ben Wong")
        form()
        assertEquals("ben", field(R.id.userkey).text.toString())
        assertEquals("Ben Wong", field(R.id.userdesc).text.toString())
        assertEquals("Agent", spinner(R.id.role).selectedItem.toString())
        assertEquals("Amy Chan", spinner(R.id.recruited_by).selectedItem.toString())
        val active = Host.current!!.findViewById<Switch>(R.id.active)
        // The active switch must be both shown and on for an existing active user.
        assertTrue(active.isShown && active.isChecked)
        field(R.id.userdesc).setText("Benjamin Wong")
        active.isChecked = false
        tapMenu(R.id.action_save)
        assertTrue(Host.until { Host.current is MainActivity })

        assertTrue(waitFor("Benjamin Wong"))
        val row = rowOf(Host.current!!.findViewById(list), "Benjamin Wong")!!
        // Unchecking active before the save makes the row show its inactive label once the list
        // reloads.
        assertTrue(row.findViewById<TextView>(R.id.inactive).isShown)
        // and the form shows it so when opened again
        tapInRow(list, "Benjamin Wong")
        form()
        assertFalse(Host.current!!.findViewById<Switch>(R.id.active).isChecked)
    }

    @Test
    fun failedListsAreReportedAndEndTheLoading() {
        signIn()
        // The failing set is changed after sign-in, so only the two list calls fail and the login
        // itself goes through.
        agencyserver.Server.failing += setOf("AMS_GetPendingUserList", "AMS_GetUserList")
        openFromDrawer("User Management")
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertTrue(Host.until { !Host.current!!.findViewById<View>(R.id.progress_bar).isShown })
    }

    /** Saves the form on screen while its servlet fails: the user is told and the form stays with what was entered. */
    private fun failedSave(servlet: String, name: String) {
        agencyserver.Server.failing += servlet
        // Clearing old toasts makes latestToast report only this save's outcome.
        ShadowToast.reset()
        field(R.id.userdesc).setText(name)
        tapMenu(R.id.action_save)
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertTrue(Host.current is CreateUserActivity)
        assertTrue(field(R.id.userdesc).isShown)
        assertEquals(name, field(R.id.userdesc).text.toString())
    }

    @Test
    fun failedFormRequestsAreReportedAndKeepTheForm() {
        openUsers()
        tap(R.id.create_btn)
        form()
        field(R.id.userkey).setText("gina")
        failedSave("AMS_PendingUserHandler", "Gina Ho")
        // Finishing the form returns to the list for the next step, and the earlier failing
        // servlet stays failed.
        Host.current!!.finish()
        tapInRow(list, "Ben Wong")
        form()
        failedSave("AMS_UserHandler", "Benjamin Wong")
        Host.current!!.finish()

        // the options fail too: the form comes without them, and no loading stays
        agencyserver.Server.failing += "AMS_GetUserFieldComponent"
        ShadowToast.reset()
        assertTrue(Host.until { Host.current is MainActivity })
        tap(R.id.create_btn)
        assertTrue(Host.until { Host.current is CreateUserActivity && latestToast() == "Please try again" })
        assertTrue(field(R.id.userkey).isShown)
    }

    @Test
    fun emptyUserKeyIsRefused() {
        openUsers()
        tap(R.id.create_btn)
        val create = form()
        field(R.id.userdesc).setText("No Key")
        tapMenu(R.id.action_save)
        // No screen change is expected, so the test just lets time pass before checking that the
        // same form is still shown.
        Host.run(500)
        assertTrue(Host.current === create)
        // The error sits on the key's title label, not on the EditText.
        assertEquals("This field cannot be empty", create.findViewById<TextView>(R.id.userkey_title).error?.toString())
        create.finish()
        assertTrue(Host.until { Host.current is MainActivity })
        showPending(true)
        assertTrue(waitFor("Frank Yu"))
        // The refused form must have saved nothing, even to the pending list.
        assertFalse("No Key" in screenTexts())
    }
}
