/*
 * Posts a logout request carrying the username, the company code and the token that User received
 * at login. On success it clears the stored "login" flag, closes and clears the shared websocket
 * client, and notifies the view only when exit is true. On failure it reports through
 * User.showRequestFailed and leaves preferences unchanged.
 */
package com.elvovik.manage.agency.impl

import android.content.SharedPreferences

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.elvovik.manage.agency.interfaces.LogoutPresenter
import com.elvovik.manage.agency.interfaces.LogoutView
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

import org.json.JSONObject

class LogoutPresenterImpl(val view: LogoutView, val prefs: SharedPreferences) : LogoutPresenter {
    override fun logoutToServer(username: String, companyCode: String, exit: Boolean) {
        val json = JSONObject()
        json.put("login_name", username)
        json.put("company_id", companyCode)
        json.put("token", User.getInstance().token)
        Fuel.post("https://agency.example/servlet/AMS_JSONLogoutServlet")
                .body(json.toString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            // Sets to false the same "login" key that LoginPresenterImpl sets to
                            // true. The second apply adds no new changes.
                            var editor = prefs.edit()
                            editor.putBoolean("login", false).apply()
                            editor.apply()
                            // When no websocket client is open, !! throws. The catch then skips
                            // both lines, so the field stays null and logout continues.
                            try {
                                AgencyWebSocketService.mWebSocketClient!!.close()
                                AgencyWebSocketService.mWebSocketClient = null
                            } catch (e: Exception) {

                            }

                            // When exit is false, a successful logout produces no view callback.
                            if(exit){
                                view.logoutSuccess()
                            }
                        }
                    }
                }

    }
}
