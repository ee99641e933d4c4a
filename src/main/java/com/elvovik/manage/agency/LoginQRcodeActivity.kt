/*
 * Scans a QR code, parses its text as JSON into an Agent, copies its company id onto the shared
 * User and asks the presenter to check the user key. The presenter answers with QRsuccess, which
 * opens the create-user screen for a result, or QRfailed, which shows a blocking dialog;
 * unparseable codes and an empty key show the same dialog. The camera runs only between onResume
 * and onPause.
 */
package com.elvovik.manage.agency

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.Result
import com.elvovik.manage.agency.impl.QRPresenterImpl
import com.elvovik.manage.agency.interfaces.QRPresenter
import com.elvovik.manage.agency.interfaces.QRView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.User

import kotlinx.android.synthetic.main.activity_login_qrcode.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

// login by qr code in login screen
class LoginQRcodeActivity : BaseActivity(), QRView, ZXingScannerView.ResultHandler {
    /**
     * Request code that onActivityResult matches to recognise the create-user screen's result.
     */
    private val QR_LOGIN = 1
    private lateinit var presenter: QRPresenter

    /**
     * Assigned by handleResult before the presenter is called, and QRsuccess reads it, so
     * QRsuccess must only follow a successful parse.
     */
    private lateinit var agent: Agent

    override fun loadComplete() {
    }

    override fun startLoading() {
    }

    // Scanning stays paused behind the dialog, whose button closes this screen.
    override fun QRfailed() {
        openExpiredDialog()
    }

    /**
     * The dialog cannot be cancelled, so its ok button, which closes this screen, is the only way
     * out.
     */
    private fun openExpiredDialog(){
        val dialog = AlertDialog.Builder(this)
                .setView(R.layout.alert_dialog_layout)
                .setCancelable(false)
                .create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // The texts and click handler are set once the dialog is shown, when its custom layout
        // views can be found.
        dialog.setOnShowListener {
            dialog.findViewById<TextView>(R.id.alert_title)?.text = resources.getString(R.string.expired_qr_code)
            dialog.findViewById<TextView>(R.id.alert_msg)?.text = resources.getString(R.string.expired_qr_code_msg)
            dialog.findViewById<TextView>(R.id.ok)?.setOnClickListener {
                this.finish()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    // login qr code is valid
    override fun QRsuccess() {
        // Scanning is restarted before leaving, so another code can be read on return.
        qrscanner.resumeCameraPreview(this)
        // go to create account screen
        val newForm = Intent(this, CreateUserActivity::class.java)
        newForm.putExtra("user", agent)
        newForm.putExtra("usecase", 2) // usecase to tell our create user activity that we are creating user through the login qr code
        startActivityForResult(newForm, QR_LOGIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful create-user result reveals the success layout, whose confirm button
        // closes this screen.
        if (requestCode == QR_LOGIN && resultCode == Activity.RESULT_OK) {
            success_layout.visibility = View.VISIBLE
        }
    }

    // handle scanned qr code
    override fun handleResult(rawResult: Result?) {
        try {
            if(rawResult != null) {
                // qr code content is supposed to return a json string, try to convert it back to object
                val agentType = object : TypeToken<Agent>() {}.type
                val gson = Gson()
                // Text that is not valid JSON for Agent throws here, and the catch below shows the
                // expired dialog.
                agent = gson.fromJson(rawResult.text.toString(), agentType)
                if (agent.USERKEY != "") {
                    // The company code is stored before validation, so it stays set even if the
                    // key is later rejected.
                    User.getInstance().companyCode = agent.COMPANY_ID
                    presenter.checkQRValidity(agent.USERKEY)
                } else {
                    openExpiredDialog()
                }
            }
        }
        catch (e: Exception){
            openExpiredDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_qrcode)
        // setup top bar
        setSupportActionBar(toolbar)
        toolbar_title.text = resources.getString(R.string.qr_sign_in)

        presenter = QRPresenterImpl(this)

        // setup appbar
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // close screen on confirm click
        confirm_btn.setOnClickListener {
            this.finish()
        }
    }

    /**
     * Every menu item, including the home arrow, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        qrscanner.setResultHandler(this)
        qrscanner.startCamera()
        qrscanner.resumeCameraPreview(this)
    }

    override fun onPause(){
        super.onPause()
        // Releases the camera while the screen is in the background; onResume reopens it and sets
        // the handler again.
        qrscanner.stopCamera()
    }
}
