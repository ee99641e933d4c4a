/*
 * Loads the option lists for the user form from a server and sends user create, modify or delete
 * requests, reporting progress to a UserManageView. getOptions posts the company code and a
 * language, parses the reply into the five lists handed to the constructor and then calls
 * loadComplete. The two CRUD methods upload an Agent's fields as multipart form parts, together
 * with the token and company code from the User singleton. On success they call back into the view
 * or finish it as an Activity. Every reply is first checked for an "Invalid_Token" key, which
 * turns a success into a login prompt.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.interfaces.UserManagePresenter
import com.elvovik.manage.agency.interfaces.UserManageView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.model.UserOptions
import org.json.JSONObject

/**
 * The lists belong to the caller and are filled in place, so the caller sees new options through
 * its own references; prefs may be null, and then the login values are simply not written.
 */
class UserManagePresenterImpl(val prefs: SharedPreferences?,
                              val view: UserManageView,
                              val rolelist: ArrayList<UserOptions>,
                              val titleList: ArrayList<UserOptions>,
                              val divisionList: ArrayList<UserOptions>,
                              val recruitedList: ArrayList<UserOptions>,
                              val clientCompanyList: ArrayList<UserOptions>)
    : UserManagePresenter {
    /**
     * The reply arrives later in the responseString callback, so the lists are only valid after
     * loadComplete or loadFailed reaches the view.
     */
    override fun getOptions(lang: String) {
        view.startLoading()
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("language", lang)
        Fuel.post("https://server.example/servlet/AMS_GetUserFieldComponent")
                .body(json.toString())
                .responseString { _, _, result ->
                    when(result){
                        is Result.Failure ->{
                            // A failure is reported and the loading state ends.
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success ->{
                            // On Success, get() returns the response body as a String.
                            val resultString = result.get()
                            var isValid = true
                            // a response carrying "Invalid_Token" means the session is no longer valid
                            try {
                                val responseJSonObject = JSONObject(resultString)
                                // JSONObject.get throws when the key is absent, so a normal reply
                                // leaves isValid true; only a body that has the key reaches the
                                // next line and marks the session as invalid.
                                val token = responseJSonObject.get("Invalid_Token")
                                isValid = false
                            }catch (ex:Exception){}
                            if (!isValid){
                                // A Fragment view supplies its host context for the dialog; any
                                // other view must be an AppCompatActivity for this cast to
                                // succeed.
                                if (view is Fragment) User.showRequestLoginDialog(view.context!!) else User.showRequestLoginDialog(view as AppCompatActivity)
                            }else {
                                // Clearing first keeps a repeated call from appending a second
                                // copy of the roles, titles, divisions and recruiters.
                                rolelist.clear()
                                titleList.clear()
                                divisionList.clear()
                                recruitedList.clear()
                                // TypeToken keeps the generic element type that erasure would
                                // drop, so Gson builds UserOptions objects rather than plain maps.
                                val listType = object : TypeToken<ArrayList<UserOptions>>() {}.type
                                val gson = Gson()
                                // Each key holds a JSON array; re-parsing the body and calling
                                // toString on the value gives Gson that array's text.
                                val roles: ArrayList<UserOptions> = gson.fromJson(JSONObject(resultString).get("s_user.SECURITYKEY").toString(),listType)
                                for (role in roles){
                                    rolelist.add(role)
                                }
                                roles.clear()
                                val titles: ArrayList<UserOptions> = gson.fromJson(JSONObject(resultString).get("s_user.M_TITLE_KEY").toString(), listType)
                                // A leading "no record" entry with an empty value lets the form
                                // offer "none" for title; the cast needs the view to be a Context
                                // such as an Activity.
                                titleList.add(UserOptions((view as Context).resources.getString(R.string.no_record),""))
                                for (title in titles){
                                    titleList.add(title)
                                }
                                titles.clear()
                                val divisions: ArrayList<UserOptions> = gson.fromJson(JSONObject(resultString).get("s_user.M_DIVISION_CODE").toString(), listType)
                                for (division in divisions){
                                    divisionList.add(division)
                                }
                                divisions.clear()
                                val recruited: ArrayList<UserOptions> = gson.fromJson(JSONObject(resultString).get("s_user.M_RECRUITED_BY").toString(), listType)
                                // Recruiters get the same empty-valued first entry, while roles,
                                // divisions and client companies list only what the server sent.
                                recruitedList.add(UserOptions((view as Context).resources.getString(R.string.no_record),""))
                                for (recuit in recruited){
                                    recruitedList.add(recuit)
                                }
                                recruited.clear()
                                val companies: ArrayList<UserOptions> = gson.fromJson(JSONObject(resultString).get("s_user.M_CLIENT_COMPANY").toString(), listType)
                                for (company in companies){
                                    clientCompanyList.add(company)
                                }
                                companies.clear()
                                // Reached only after all five keys have parsed, so the view never
                                // gets a half-filled set marked complete.
                                view.loadComplete()
                            }
                        }
                    }

                }
    }

    /**
     * Sends a pending user to the pending-user handler; type selects the server action, and only
     * "add" and "delete" get a follow-up here.
     */
    override fun CRUDPendingUserToServer(current: Agent, type: String) {
        view.startLoading()
        // Field names here carry the m_ prefix and include the creating username; m_contract_month
        // is always sent empty.
        val  params= listOf("token" to User.getInstance().token,"type" to type,
                "company_id" to User.getInstance().companyCode,
                "m_create_user" to User.getInstance().username,
                "m_userdesc" to current.USERDESC,
                "m_contract_month" to "",
                "active" to current.ACTIVE,
                "m_userkey" to current.USERKEY,
                "m_region_key" to current.M_REGION_KEY,
                "m_division_code" to current.M_DIVISION_CODE,
                "m_recruited_by" to current.M_RECRUITED_BY,
                "m_security_gp" to current.SECURITYKEY,
                "m_title_key" to current.M_TITLE_KEY,
                "m_user_email" to current.USER_EMAIL,
                "m_client_company" to current.M_CLIENT_COMPANY
        )
        // The boundary is built from the current time, so each call announces a fresh one. The
        // headers go with this upload alone; later requests keep their own Content-Type.
        val boundary = "===" + System.currentTimeMillis() + "==="
        // These headers replace Fuel's own for this request, so the announced boundary is the one
        // built above.
        val headers = mapOf(
                "Content-Type" to "multipart/form-data; boundary=" + boundary,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache"
        )
        // Waits at most 5000 ms to connect and 50000 ms for the reply; each pair in params becomes
        // one form part.
        Fuel.upload("https://server.example/servlet/AMS_PendingUserHandler",Method.POST,params)
                .timeout(5000)
                .timeoutRead(50000)
                .header(headers)
                .responseString { _, _, result ->
                    when(result){
                        is Result.Failure ->{
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success ->{
                            var isValid = true
                            // a response carrying "Invalid_Token" means the session is no longer valid
                            try {
                                val resultString = result.get()
                                val responseJSonObject = JSONObject(resultString)
                                // Same token check as in getOptions: a missing key or a non-JSON
                                // body leaves isValid true.
                                val token = responseJSonObject.get("Invalid_Token")
                                isValid = false
                            }catch (ex:Exception){}
                            if (!isValid){
                                // Unlike getOptions, a view that is neither a Fragment nor an
                                // AppCompatActivity gets no dialog here.
                                if (view is Fragment) User.showRequestLoginDialog(view.context!!) else if (view is AppCompatActivity) User.showRequestLoginDialog(view)
                            }else {
                                // For a type other than "add" or "delete" no view method runs, so
                                // the loading state started earlier stays up.
                                if (type == "add") view.CreateUserComplete()
                                // Finishing closes the screen after a delete; the view must be an
                                // Activity for this cast.
                                if (type == "delete") (view as Activity).finish()
                            }
                        }
                    }
                }
    }

    /**
     * Sends a full user to the user handler with unprefixed names (userdesc, userkey, securitykey,
     * user_email) and no creating username.
     */
    override fun CRUDUserToServer(current: Agent, type: String) {
        view.startLoading()
        val  params= listOf("token" to User.getInstance().token,"type" to type,
                "company_id" to User.getInstance().companyCode,
                "userdesc" to current.USERDESC,
                "m_contract_month" to "",
                "active" to current.ACTIVE,
                "userkey" to current.USERKEY,
                "m_region_key" to current.M_REGION_KEY,
                "m_division_code" to current.M_DIVISION_CODE,
                "m_recruited_by" to current.M_RECRUITED_BY,
                "securitykey" to current.SECURITYKEY,
                "m_title_key" to current.M_TITLE_KEY,
                "user_email" to current.USER_EMAIL,
                "m_client_company" to current.M_CLIENT_COMPANY
        )
        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf(
                "Content-Type" to "multipart/form-data; boundary=" + boundary,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache"
        )
        // Same timeouts and multipart headers as the pending-user upload, but aimed at the user
        // handler.
        Fuel.upload("https://server.example/servlet/AMS_UserHandler",Method.POST,params)
                .timeout(5000)
                .timeoutRead(50000)
                .header(headers)
                .responseString { _, _, result ->
                    when(result){
                        is Result.Failure ->{
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success ->{
                            var isValid = true
                            // a response carrying "Invalid_Token" means the session is no longer valid
                            try {
                                // Reading the body inside the try means any parse failure also
                                // leaves isValid true.
                                val resultString = result.get()
                                val responseJSonObject = JSONObject(resultString)
                                val token = responseJSonObject.get("Invalid_Token")
                                isValid = false
                            }catch (ex:Exception){}
                            if (!isValid){
                                if (view is Fragment) User.showRequestLoginDialog(view.context!!) else if (view is AppCompatActivity) User.showRequestLoginDialog(view)
                            }else {
                                // A successful modify just closes the screen; "delete" has no
                                // branch here.
                                if (type == "modify") (view as Activity).finish()
                                if (type == "add") {
                                    // After an add, the company code, the new user's key as email,
                                    // a fixed password value and a login flag are stored; each
                                    // line opens its own editor and apply writes it
                                    // asynchronously.
                                    prefs?.edit()?.putString("company_code", User.getInstance().companyCode)?.apply()
                                    prefs?.edit()?.putString("email", current.USERKEY)?.apply()
                                    prefs?.edit()?.putString("password", "password")?.apply()
                                    prefs?.edit()?.putBoolean("login", true)?.apply()
                                    // The empty Intent carries no data, so the caller learns only
                                    // that the add succeeded through RESULT_OK when this Activity
                                    // finishes.
                                    val data = Intent()
                                    (view as Activity).setResult(Activity.RESULT_OK, data)
                                    (view as Activity).finish()
                                }
                            }
                        }
                    }
                }
    }
}
