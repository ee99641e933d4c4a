/*
 * Exercises the profile screen opened from the main screen's drawer: the user details, the
 * expandable recruit tree, picking a new avatar and changing the password. The class runs with
 * native graphics and the PickedImages shadow, so a picked file decodes into its real pixels for
 * shownIsRed to sample. Tests steer the fake server through Server.failing, and Host.answer
 * returns a result to the chooser the app started. The password tests log out and type the login
 * form again, to prove which password the server now accepts.
 */
package com.elvovik.manage.agency.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PickedImages::class])
class ProfileTest : AppTest() {

    /** Signs in, opens the drawer and taps its header avatar, as a user opens the profile. */
    private fun openProfile(user: String = "admin", password: String = "admin123"): MainActivity {
        val main = signIn(user, password) as MainActivity
        // The drawer is opened first so that its header avatar is laid out and can take the click.
        // The short run lets the slide settle.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        Host.run(500)
        main.findViewById<View>(R.id.profile_image).performClick()
        // Waits until a ProfileFragment is resumed, not merely added, so its views exist when the
        // tests read them.
        Host.until { main.supportFragmentManager.fragments.any { it is ProfileFragment && it.isResumed } }
        return main
    }

    /** The agent names the hierarchy tree shows, top to bottom. */
    private fun treeRows(main: Activity): List<String> {
        val tree = main.findViewById<RecyclerView>(R.id.tree)
        Host.run(200)
        // Only the RecyclerView's attached children are read, so the list holds the rows on
        // screen. The short run first lets the adapter lay out after a tap.
        return (0 until tree.childCount).map { tree.getChildAt(it).findViewById<TextView>(R.id.agent_name).text.toString() }
    }

    private fun tapRow(main: Activity, name: String) {
        val tree = main.findViewById<RecyclerView>(R.id.tree)
        (0 until tree.childCount).map { tree.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.agent_name).text == name }.performClick()
        Host.run(300)
    }

    @Test
    fun profileShowsUserAndRecruitTree() {
        val main = openProfile()
        // Waits for the text (6), which the loaded profile shows, before the details are read.
        assertTrue(waitForText("(6)"))
        val root = main.window.decorView
        assertTrue(findText(root, "Contract start: 2015-01-01"))
        assertEquals("admin", main.findViewById<TextView>(R.id.user_code).text.toString())
        assertEquals("Alice Admin", main.findViewById<TextView>(R.id.profile_name).text.toString())
        // At first only the root row shows. A tap on a row toggles its direct recruits.
        assertEquals(listOf("Alice Admin"), treeRows(main))

        tapRow(main, "Alice Admin")
        assertEquals(listOf("Alice Admin", "Amy Chan", "Dora Ho"), treeRows(main))
        tapRow(main, "Amy Chan")
        // Expanding a child inserts its recruits directly under it, ahead of the root's next
        // recruit.
        assertEquals(listOf("Alice Admin", "Amy Chan", "Ben Wong", "Carl Lee", "Dora Ho"), treeRows(main))
        // collapsing the root folds its descendants too: reopened, it shows its direct recruits only
        tapRow(main, "Alice Admin")
        assertEquals(listOf("Alice Admin"), treeRows(main))
        tapRow(main, "Alice Admin")
        assertEquals(listOf("Alice Admin", "Amy Chan", "Dora Ho"), treeRows(main))
    }

    @Test
    fun agentWithoutRecruitsSeesOnlyOwnNode() {
        val main = openProfile("dora", "dora123")
        assertTrue(waitForText("(1)"))
        // A user without recruits shows a single row, and tapping it adds nothing.
        assertEquals(listOf("Dora Ho"), treeRows(main))
        tapRow(main, "Dora Ho")
        assertEquals(listOf("Dora Ho"), treeRows(main))
    }

    @Test
    fun pickedPhotoBecomesTheAvatar() {
        val main = openProfile()
        // the picker hands back a wide red picture the user took
        val picked = File(main.cacheDir, "me.png")
        // The picture is wider than tall, so the width check in shownIsRed only passes once this
        // decoded picture is what the view holds.
        val bitmap = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.RED)
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        main.findViewById<View>(R.id.profile_image1).performClick()
        Host.run(200)
        // Host.external records the activities started outside the app. The avatar tap started a
        // chooser, which is answered next with the file's Uri.
        assertEquals(Intent.ACTION_CHOOSER, Host.external.last().intent.action)
        Host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // Host.until returns whether its condition came true in time, so the assert fails if the
        // avatar never turns red.
        assertTrue(Host.until { shownIsRed(main.findViewById(R.id.profile_image1)) })
        // the drawer's avatar follows on its next opening
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        assertTrue(Host.until { shownIsRed(main.findViewById(R.id.profile_image)) })
    }

    @Test
    fun failedRequestsAreReportedAndLeaveTheProfileAsItWas() {
        // All three requests fail for the whole test: the tree load on opening, the avatar upload
        // and the password change. Each one is expected to give its own retry toast.
        agencyserver.Server.failing += setOf("AMS_GetTreeList", "AMS_ProfilePicHandler", "AMS_PasswordHandler")
        val main = openProfile()
        assertTrue(Host.until { latestToast() == "Please try again" })

        // Clearing the toasts before each step makes the next wait match only that step's message.
        ShadowToast.reset()
        val picked = File(main.cacheDir, "me.png")
        picked.outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        main.findViewById<View>(R.id.profile_image1).performClick()
        Host.run(200)
        Host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(Host.until { latestToast() == "Please try again" })

        ShadowToast.reset()
        val dialog = passwordDialog(main)
        fill(dialog, "admin123", "secret9", "secret9")
        assertTrue(Host.until { latestToast() == "Please try again" })
        // After a failed change the dialog stays open so the user can try again.
        assertTrue(dialog.isShowing)
    }

    private fun shownIsRed(view: ImageView): Boolean {
        val b = (view.drawable as? BitmapDrawable)?.bitmap ?: return false
        // Samples the centre pixel. For the 120 by 60 picture that is pixel (60, 30).
        val c = b.getPixel(b.width / 2, b.height / 2)
        // Red above 200 with green and blue below 60 identifies the picked red picture. Width
        // above height confirms it kept its wide shape.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60 && b.width > b.height
    }

    private fun passwordDialog(main: Activity): AlertDialog {
        main.findViewById<View>(R.id.lay3).performClick()
        Host.run(200)
        // The password dialog is taken as the latest dialog shown after tapping the lay3 row.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun fill(dialog: AlertDialog, current: String, new: String, confirm: String) {
        dialog.findViewById<EditText>(R.id.current_password)!!.setText(current)
        dialog.findViewById<EditText>(R.id.new_password)!!.setText(new)
        dialog.findViewById<EditText>(R.id.confirm_password)!!.setText(confirm)
        // The positive button submits the three fields, and the run lets the server reply arrive.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.run(1000)
    }

    /** Types the credentials on the login screen the app shows and taps sign in. */
    private fun typeLogin(password: String): Activity {
        // Fills the login form with the DEMO code, the admin user and the given password. The wait
        // ends when the app leaves LoginActivity or the 3000 limit passes, so a refused password
        // returns the login screen.
        submit(Host.current as LoginActivity, "DEMO", "admin", password)
        Host.until(3000) { Host.current !is LoginActivity }
        return Host.current!!
    }

    @Test
    fun changedPasswordIsNeededToLogInAgain() {
        val main = openProfile()
        val dialog = passwordDialog(main)
        fill(dialog, "admin123", "secret9", "secret9")
        assertEquals("Update complete", latestToast())
        // A successful change shows the update toast and closes the dialog.
        assertTrue(!dialog.isShowing)

        // log out from the profile, then the old password no longer opens the app
        main.findViewById<View>(R.id.lay2).performClick()
        assertTrue(Host.until { Host.current is LoginActivity })
        // The old password leaves the app on the login screen, while the new one reaches
        // MainActivity.
        assertTrue(typeLogin("admin123") is LoginActivity)
        assertTrue(typeLogin("secret9") is MainActivity)
    }

    @Test
    fun passwordDialogRefusesEmptyMismatchedAndWrongCurrent() {
        val main = openProfile()
        val dialog = passwordDialog(main)
        val current = dialog.findViewById<EditText>(R.id.current_password)!!
        // Three refused inputs: an empty current password, a confirmation that differs, and a
        // wrong current password. Each must set the same error on the current-password field.
        for ((old, new, confirm) in listOf(Triple("", "secret9", "secret9"), Triple("admin123", "secret9", "secret8"), Triple("wrong", "secret9", "secret9"))) {
            // The error is cleared first, so each pass proves that its own case set it again.
            current.error = null
            fill(dialog, old, new, confirm)
            assertEquals("Invalid password", current.error?.toString())
            assertTrue(dialog.isShowing)
        }
        // none of them changed it: the old password still works
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Logs out through the lay2 row after cancelling the dialog.
        main.findViewById<View>(R.id.lay2).performClick()
        assertTrue(Host.until { Host.current is LoginActivity })
        assertTrue(typeLogin("admin123") is MainActivity)
    }
}
