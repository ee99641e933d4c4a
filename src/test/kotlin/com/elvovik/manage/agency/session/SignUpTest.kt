/*
 * Tests a new user's way in by sign-up QR code and the first-time photo setup. `code` builds the
 * JSON text a scanned code carries. `scan` opens LoginQRcodeActivity from the login screen and
 * feeds that text to `handleResult` as a QR_CODE result, so no camera is used. Setup tests sign in
 * as eric, who lands on SetupActivity, answer the image picker through `Host.answer` with the PNG
 * from `photo`, and then watch the next button and the toasts. Server failures are forced by
 * adding a servlet name to `agencyserver.Server.failing`.
 */
package com.elvovik.manage.agency.session

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.CreateUserActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.LoginQRcodeActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.SetupActivity
import com.github.kittinunf.fuel.core.FuelManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A new user's way in: the sign-up QR code, then the first-time setup (jobs 6, 7). */
class SignUpTest : SessionTest() {
    /** The code user management shows for a pending user (UserManageAdapter), as the scanner reads it. */
    private fun code(userkey: String, desc: String) = JSONObject()
        .put("USERKEY", userkey).put("M_DIVISION_CODE", "D1").put("SECURITYKEY", "AGENT").put("M_TITLE_KEY", "AG")
        .put("M_RECRUITED_BY", "amy").put("COMPANY_ID", "DEMO").put("M_CLIENT_COMPANY", "").put("ACTIVE", "Y")
        .put("USERDESC", desc).put("USER_EMAIL", "$userkey@demo.example").toString()

    /** Opens the QR sign-in from the login screen; the scanner hands what the camera read to the screen. */
    private fun scan(login: Activity, text: String): LoginQRcodeActivity {
        login.findViewById<View>(R.id.qr_sign_in).performClick()
        assertTrue(Host.until { Host.current is LoginQRcodeActivity })
        val scanner = Host.current as LoginQRcodeActivity
        // The result carries only the text, with no raw bytes or result points.
        scanner.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        return scanner
    }

    @Test
    fun pendingUserSignsUpByQrCode() {
        // frank is a user the server still lets sign up, unlike amy in the next test.
        val scanner = scan(Host.launch(LoginActivity::class.java), code("frank", "Frank Yu"))
        assertTrue(Host.until { Host.current is CreateUserActivity })
        val form = Host.current!!
        // The form fills in after the screen opens, so the test waits for the description before
        // reading the key.
        assertTrue(Host.until { form.findViewById<EditText>(R.id.userdesc).text.toString() == "Frank Yu" })
        assertEquals("frank", form.findViewById<EditText>(R.id.userkey).text.toString())
        // The user key taken from the code cannot be edited.
        assertFalse(form.findViewById<EditText>(R.id.userkey).isEnabled)
        shadowOf(form).clickMenuItem(R.id.action_save)
        // Success is reported on the scanner screen, which stays under the form and is kept from
        // `scan`.
        assertTrue(Host.until { scanner.findViewById<View>(R.id.success_layout).isShown })
        scanner.findViewById<View>(R.id.confirm_btn).performClick()
        // The login screen signs the new user in; with no picture yet, the setup greets them.
        assertTrue(Host.until { Host.current is SetupActivity })
        assertTrue(waitForText("Frank Yu"))
    }

    @Test
    fun usedOrUnreadableCodeShowsTheExpiredDialog() {
        val login = Host.launch(LoginActivity::class.java)
        // amy's code gets the expired dialog, the same as unreadable text does below.
        scan(login, code("amy", "Amy Chan"))
        val dialog = shownDialog()!!
        assertEquals(text(R.string.expired_qr_code), dialog.title())
        dialog.findViewById<TextView>(R.id.ok).performClick()
        // Confirming the dialog returns to the very login screen that started the scan.
        assertTrue(Host.until { Host.current === login })

        // Text that is not JSON gets the same dialog, and this time the scanner is still current
        // when checked.
        scan(login, "not a sign-up code")
        assertEquals(text(R.string.expired_qr_code), shownDialog()!!.title())
        assertTrue(Host.current is LoginQRcodeActivity)
    }

    @Test
    fun failedCodeCheckIsReportedAndEndsTheScan() {
        agencyserver.Server.failing += "AMS_GetSpecifyUserStatus"
        scan(Host.launch(LoginActivity::class.java), code("frank", "Frank Yu"))
        assertTrue(Host.until { latestToast() == "Please try again" })
        // Besides the toast, a dialog shows, and the scan screen stays current.
        assertTrue(shownDialog() != null)
        assertTrue(Host.current is LoginQRcodeActivity)
    }

    /** A photo in the Download folder, as the document picker hands it back. */
    private fun photo(): Uri {
        // The Download folder under external storage is created if it is missing.
        val file = File(File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }, "me.png")
        // A 48 by 48 single-colour PNG, enough for the app to decode and show as a bitmap.
        file.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // `getUriForFile` throws if this authority and folder do not match a FileProvider declared
        // for the app.
        return FileProvider.getUriForFile(Host.app, "com.elvovik.manage.agency.fileprovider", file)
    }

    @Test
    fun firstSetupUploadsThePhotoThenOpensTheMainScreen() {
        val setup = signIn("eric", "eric123") as SetupActivity
        val next = setup.findViewById<Button>(R.id.next_btn)
        // Next stays disabled until a photo has been uploaded.
        assertFalse(next.isEnabled)
        // A snapshot of Fuel's shared base headers, compared after the upload.
        val headers = FuelManager.instance.baseHeaders
        setup.findViewById<View>(R.id.image).performClick()
        Host.run(300)
        // Answers the picker the click above opened, with the photo's content URI.
        Host.answer(Activity.RESULT_OK, Intent().setData(photo()))
        assertTrue(Host.until { next.isEnabled })
        // the upload's multipart header is not left on the app's later requests
        assertEquals(headers, FuelManager.instance.baseHeaders)
        assertTrue(Host.until { setup.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable })
        next.performClick()
        assertTrue(Host.until { Host.current is MainActivity })
        // The server keeps the picture: the next start skips the setup.
        assertTrue(startAgain() is MainActivity)
    }

    @Test
    fun failedPhotoUploadIsReportedAndKeepsTheSetup() {
        val setup = signIn("eric", "eric123") as SetupActivity
        // The failure is set after sign-in, so only the upload is refused.
        agencyserver.Server.failing += "AMS_ProfilePicHandler"
        setup.findViewById<View>(R.id.image).performClick()
        Host.run(300)
        Host.answer(Activity.RESULT_OK, Intent().setData(photo()))
        assertTrue(Host.until { latestToast() == "Please try again" })
        assertFalse(setup.findViewById<Button>(R.id.next_btn).isEnabled)
    }
}
