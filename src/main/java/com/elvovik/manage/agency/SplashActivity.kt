/*
 * Gates app start on runtime permissions, a server version check and a one-time terms agreement
 * before opening the login screen. onCreate either requests permissions or calls checkAppVersion
 * directly, and onRequestPermissionsResult resumes the same path for request code 1. In the Fuel
 * callback, checkAppVersion branches four ways: a failed request or unparsable reply gives a retry
 * dialog, a version that doesn't match gives an update dialog, an unset "agreed_terms" gives the
 * terms dialog, and otherwise init runs. startActivity and finish are overridden so every
 * transition from here runs without animation.
 */
package com.elvovik.manage.agency

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success

import org.json.JSONException
import org.json.JSONObject

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only these five permissions decide whether the request can be skipped. Below API
            // level M, permissions are granted at install, so the else branch goes straight to the
            // check.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                    Manifest.permission.CHANGE_WIFI_STATE
                ) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                checkAppVersion()
            } else {
                // Request code 1 is what onRequestPermissionsResult matches on to resume the
                // version check.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                    ),
                    1
                )
            }
        } else {
            checkAppVersion()
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // Only the first grant result decides whether to continue, which is
                // ACCESS_FINE_LOCATION given the request order. On denial a toast is shown and the
                // splash stays open with no further step.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAppVersion()
                } else {
                    Toast.makeText(applicationContext, "Permission denied", Toast.LENGTH_SHORT)
                        .show()
                }
                return
            }
        }
    }

    fun init() {
        // Finishing right after the start keeps back navigation from returning to the splash.
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        finish()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Passing 0 for both the enter and exit animations makes each activity start from here
        // switch without a transition, and finish does the same when closing.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    fun checkAppVersion() {

        val requestBody = JSONObject()

        // This sets base headers on the shared FuelManager instance, so they apply to later Fuel
        // requests in the process, not only this one.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        Fuel.post("https://x.vendor.example/servlet/AMS_GetAppVersion_App")
            .body(requestBody.toString())
            .responseString { _, _, result ->
                result.success {
                    println(result)
                    var json = result.get()
                    if (json == null || json == "")
                        json = ""

                    val cmd = json.toString()
                    // The reply is expected to be an object whose "app_version" value stringifies
                    // to a JSON object holding "an_app_versoin". Any JSONException, including one
                    // from a body turned into "", shows the retry dialog and leaves the callback
                    // through return@success.
                    val androidVersion = try {
                        val jObject = JSONObject(cmd)
                        val appVersion = jObject.get("app_version")
                        val version = JSONObject(appVersion.toString())
                        version.get("an_app_versoin").toString()
                    } catch (e: JSONException) {
                        versionCheckFailed()
                        return@success
                    }

                    try {
                        val pInfo: PackageInfo =
                            packageManager.getPackageInfo(packageName, 0)
                        val versionName: String = pInfo.versionName
                        // The match is a substring test: a server value of "1.2.3,1.2.4" accepts
                        // an installed versionName of "1.2.3", and a value of "1.2.30" also
                        // contains "1.2.3".
                        if (androidVersion.contains(versionName)) {
                            val prefs =
                                PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            // "agreed_terms" is written only by the terms dialog, so that dialog
                            // appears on each launch until the box is ticked and confirmed.
                            if (!prefs.getBoolean("agreed_terms", false)) {
                                showTermsAndCondDialog(prefs)
                            } else {
                                init()
                            }
                        } else {
                            // The update dialog cannot be cancelled, so an outdated install stays
                            // on this screen, and its button opens the store listing.
                            showEDownloadNewAppDialog(this)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }
                result.failure {
                    println(result)
                    // Network or HTTP failures take the same retry path as unparsable replies.
                    versionCheckFailed()
                }
            }
    }

    /** Tells the user the version check failed; confirming runs it again, so the app only goes on after a check. */
    fun versionCheckFailed() {
        AlertDialog.Builder(this)
            .setMessage(R.string.please_try_again)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm) { _, _ -> checkAppVersion() }
            .show()
    }

    fun showEDownloadNewAppDialog(context: Context): AlertDialog {
        var eDownload = AlertDialog.Builder(context)
            .setView(R.layout.alert_dialog_layout)
            .setCancelable(false)
            .create()
        // A transparent window background leaves only the custom layout visible instead of the
        // default dialog frame.
        eDownload.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The layout's views can be looked up only once the dialog is shown, so the title, message
        // and click handler are bound here. findViewById may return null, hence the safe calls.
        eDownload.setOnShowListener { dialog ->

            val alertTitle = eDownload.findViewById<TextView>(R.id.alert_title)
            alertTitle?.setText(
                context.resources.getString(R.string.outdated_version)
            )

            val alertMsg = eDownload.findViewById<TextView>(R.id.alert_msg)
            alertMsg?.setText(
                context.resources.getString(R.string.please_re_download)
            )

            val btnConfirm = eDownload.findViewById<TextView>(R.id.ok)
            btnConfirm?.setOnClickListener {
                val appPackageName: String = context.getPackageName()
                // The market: scheme targets an installed store app. If no activity handles it,
                // the ActivityNotFoundException branch opens the web listing for the same package
                // name.
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri
                                .parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                eDownload.dismiss()
            }
        }
        eDownload.show()
        return eDownload
    }

    fun showTermsAndCondDialog(prefs: SharedPreferences): AlertDialog {
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_terms_and_cond, null)

        val dialog = AlertDialog.Builder(this)
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.confirm), null)
            .create()
        dialog.setTitle(resources.getString(R.string.terms_and_cond_title))
        dialog.setView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            // getButton returns the button only after show, which is why the handler is attached
            // inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val chkBox = dialogView.findViewById<AppCompatCheckBox>(R.id.checkbox)
                if (chkBox.isChecked) {
                    // apply writes asynchronously, and the next checkAppVersion reads the flag to
                    // skip this dialog.
                    prefs.edit().putBoolean("agreed_terms", true).apply()
                    init()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
        return dialog
    }

}
