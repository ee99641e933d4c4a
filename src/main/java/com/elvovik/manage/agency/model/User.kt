/*
 * Keeps the signed-in user's session data in one shared User reached through getInstance():
 * credentials, company details, tokens, image URLs, and year, group, agent and admin-group lists.
 * Its companion also holds helpers for ending a session. logout clears the stored login flag,
 * closes the shared websocket client and restarts at LoginActivity in a fresh task.
 * showRequestLoginDialog shows a non-cancelable dialog whose OK button calls logout, and the
 * showing flag keeps a second dialog from opening while one is up.
 */
package com.elvovik.manage.agency.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.widget.TextView
import android.widget.Toast

import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

/**
 * Process-wide holder of the signed-in session, read through getInstance(); the public constructor
 * still allows extra, separate copies.
 */
class User {


    var username:String=""
    var password:String=""
    var programCate:String=""
    var contractDate:String=""
    var companyInfo:String=""
    var companyIcon:String=""
    var companyCode:String=""
    var userDesc:String=""
    var securityKey:String=""
    var token:String=""
    var login:Boolean=false
    var profileImageUrl:String=""
    var chatbotprofileImageUrl:String=""
    val type_admin="ADMIN"
    val type_sec="SEC"

    var yearSection=ArrayList<String>()
    var groupList=ArrayList<Group>()
    var agentList=ArrayList<Agent>()
    var adminGroupIdList=ArrayList<String>()

    /**
     * Builds the shared instance; because lazyInstance reads it only on the first getInstance()
     * call, creation waits until first use.
     */
    private object Holder {
        val INSTANCE = User()
    }


    init {
        println("This ($this) is a singleton")
    }

    companion object {
        private val lazyInstance: User by lazy { Holder.INSTANCE }
        fun getInstance(): User = lazyInstance
        /**
         * Becomes true once a login dialog is shown and false only when its OK button is pressed;
         * while it is true, showRequestLoginDialog does nothing.
         */
        var showing=false

        fun logout(context: Context) {

            val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val editor = preferences.edit()
            // Stores false under the "login" preference key, so the saved state no longer reports
            // a session.
            editor.putBoolean("login", false).apply()
            editor.apply()

            try {

                // A null client makes !! throw; the catch swallows that and any close error, so
                // logout still reaches the login screen.
                AgencyWebSocketService.mWebSocketClient!!.close()
                AgencyWebSocketService.mWebSocketClient = null
            } catch (e: Exception) {
            }


            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops every activity of the current task, so Back cannot
            // return to signed-in screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            (context as Activity).finish()

        }

        /**
         * Tells the user that a request failed (no network, server unreachable or an error answer),
         * through the screen [view] is or belongs to; nothing once a fragment has left its screen.
         */
        fun showRequestFailed(view: Any?) {
            val context = if (view is Fragment) view.context else view as? Context
            if (context != null) Toast.makeText(context, R.string.please_try_again, Toast.LENGTH_SHORT).show()
        }

        fun showRequestLoginDialog(context: Context) {
            try {
                if (!showing) {
                    // setup the alert builder
                    val builder = AlertDialog.Builder(context)
                            .setView(R.layout.alert_dialog_layout)
                            .setCancelable(false)


                    // create and show the alert dialog
                    val dialog = builder.create()

                    // A transparent window background lets the custom layout draw its own shape
                    // without the default dialog frame.
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setOnShowListener {


                        // The OK view exists only after the layout is inflated, which is why it is
                        // looked up inside the show callback.
                        val btn = dialog.findViewById<TextView>(R.id.ok)
                        if (btn != null)
                            btn.setOnClickListener {
                                showing = false
                                dialog.dismiss()
                                logout(context)
                            }

                    }

                    dialog.show()

                    showing = true
                }

            } catch (ex: Exception) {
                println("ex = ${ex.printStackTrace()}")
            }

        }


    }



}
