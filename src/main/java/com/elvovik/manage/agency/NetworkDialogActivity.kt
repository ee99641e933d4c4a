/*
 * Shows an alert saying the network is not connected, and its only button closes the activity.
 * Before any resources are read, the saved language is applied to the context.
 */
package com.elvovik.manage.agency

import android.content.DialogInterface
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import com.elvovik.manage.agency.backend.LocaleHelper

import java.util.Locale

class NetworkDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setCancelable(false) and setCanceledOnTouchOutside(false) stop back presses and outside
        // taps from closing the dialog, so the confirm button is the only way out.
        var dialog = AlertDialog.Builder(this).setCancelable(false).create()
        dialog.setTitle(resources.getString(R.string.network_is_not_connected))
        dialog.setMessage(resources.getString(R.string.please_oonnect))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.confirm),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        finish()
                    }
                })
        dialog.show()
    }
    /**
     * This runs before onCreate, so the dialog strings come from the language stored under "lang",
     * or from the device language when nothing is saved.
     */
    override fun attachBaseContext(base: Context) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(base)


        val mCurrentLanguage = sharedPref.getString("lang",  Locale.getDefault().language)
        LocaleHelper.setLocale(base, mCurrentLanguage)
        val newBase = LocaleHelper.onAttach(base)
        super.attachBaseContext(newBase)
    }
}
