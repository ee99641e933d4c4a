/*
 * Handles sign-in and password-reset requests for a view. checkLoginInfo rejects an empty email or
 * password before calling loginToServer, which posts the credentials, company code and Firebase
 * messaging token as JSON. If the server answers with login_status "Y", the response fields are
 * copied into the User singleton, the trimmed credentials and a login flag are stored in
 * SharedPreferences, and the matching Account row is replaced in the ORM store before the view
 * hears of success. requestPassword sends a multipart form and reports completion or failure to
 * the view. All results reach the view from Fuel's response callback, after the calling method has
 * returned.
 */
package com.elvovik.manage.agency.impl

import android.content.SharedPreferences

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.firebase.iid.FirebaseInstanceId
import com.elvovik.manage.agency.interfaces.LoginPresenter
import com.elvovik.manage.agency.interfaces.LoginView
import com.elvovik.manage.agency.model.Account
import com.elvovik.manage.agency.model.User

import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition

import org.json.JSONObject

class LoginPresenterImpl(val view: LoginView, val prefs: SharedPreferences, val pultusORM: PultusORM) : LoginPresenter {
    override fun loginToServer(email: String, password: String, companyCode: String) {
        view.showProgressBar()
        val json = JSONObject()
        json.put("login_name", email)
        json.put("login_password", password)
        json.put("company_id", companyCode)
        // Sends an empty string when no Firebase token has been issued yet, so the "token" key is
        // present in every request.
        json.put("token", if(FirebaseInstanceId.getInstance().token != null) FirebaseInstanceId.getInstance().token else "")
        json.put("phone_type", "ANDROID")
        Fuel.post("https://agency.example/servlet/AMS_JSONLoginServlet")
                .body(json.toString())
                .responseString { _, _, result ->
                    println("result = " + result)
                    // Network and HTTP errors arrive as Failure. A Success only means a body
                    // arrived, so login_status decides the outcome.
                    when (result) {
                        is Result.Failure -> {
                            view.loginFailed()
                        }
                        is Result.Success -> {
                            val data = result.get()
                            // Only a login_status equal to "Y" counts as success. Any other value
                            // goes to loginFailed.
                            if(JSONObject(data).get("login_status") == "Y"){
                                // Fields are assigned in order. If a key is missing, get throws,
                                // the remaining fields keep their earlier values, and the login
                                // still goes on to the steps below.
                                try {
                                    User.getInstance().username = email.trim()
                                    User.getInstance().password = password.trim()
                                    User.getInstance().companyCode = companyCode.trim()
                                    User.getInstance().userDesc = JSONObject(data).get("userdesc").toString()
                                    User.getInstance().securityKey = JSONObject(data).get("securitykey").toString()
                                    User.getInstance().token = JSONObject(data).get("token").toString()
                                    User.getInstance().programCate = JSONObject(data).get("program_cate").toString()
                                    User.getInstance().contractDate = JSONObject(data).get("contract_date").toString()
                                    User.getInstance().companyIcon = JSONObject(data).get("banner_string").toString()
                                    // company_info is turned into a string and parsed again, so it
                                    // is read whether the server sends it as an object or as JSON
                                    // text. Only its AGENCY_NAME is kept.
                                    User.getInstance().companyInfo = JSONObject(JSONObject(data).get("company_info").toString()).get("AGENCY_NAME").toString()
                                    User.getInstance().profileImageUrl = JSONObject(data).get("profile_pic").toString()
                                } catch (e: Exception) {
                                }

                                // The flag and credentials are written with apply, which queues
                                // the write to disk.
                                val editor = prefs.edit()

                                editor.putBoolean("login", true)
                                editor.putString("company_code",companyCode.trim())
                                editor.putString("email",email.trim())
                                editor.putString("password",password.trim())
                                editor.apply()

                                try {
                                    // Removes every existing row for this company code and
                                    // username before saving, so repeated logins for the same pair
                                    // leave a single Account.
                                    pultusORM.delete(Account(), PultusORMCondition.Builder().eq("companyCode", companyCode.trim()).and().eq("username", email.trim()).build())
                                    // userDesc and profileImageUrl come from the User fields set
                                    // above, so they reflect however far that parsing got.
                                    pultusORM.save(Account(email.trim(), password.trim(), companyCode.trim(), User.getInstance().userDesc, User.getInstance().profileImageUrl))
                                    pultusORM.close()
                                } catch (e: Exception) {

                                }
                                // Reached whether or not either try block caught an exception.
                                view.loginSuccess()
                            }else{
                                view.loginFailed()
                            }
                        }
                    }

                }
    }

    /**
     * Each empty field gets its own view message. For example, with both fields empty, both
     * invalidEmail and invalidPasswor are called and no request is sent. companyCode is not
     * checked.
     */
    override fun checkLoginInfo(email: String, password: String, companyCode: String) {
        var checkError = false
        if (email.isEmpty()) {
            checkError = true
            view.invalidEmail()
        }
        if (password.isEmpty()) {
            checkError = true
            view.invalidPasswor()
        }
        if (!checkError)
            loginToServer(email, password,companyCode)
    }

    override fun requestPassword(email: String, companyCode: String) {
        view.showProgressBar()

        val data = arrayListOf<Pair<String, Any?>>()
        data.add("login_name" to email)
        data.add("type" to "resent")
        data.add("company_id" to companyCode)

        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf(
                "Content-Type" to "multipart/form-data; boundary=$boundary",
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache"
        )
        // Sends the three pairs as form parts, with "resent" as the request type.
        Fuel.upload("https://agency.example/servlet/AMS_PasswordHandler", Method.POST, data)
                .header(headers)
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            // A failed reset request is reported through loginFailed, the same
                            // callback used for a rejected login.
                            view.loginFailed()
                            view.hideProgressBar()
                        }
                        is Result.Success -> {
                            // Any Success response leads to resentPasswordComplete, whatever its
                            // body contains.
                            val data = result.get()
                            view.hideProgressBar()
                            view.resentPasswordComplete()
                        }
                    }
                }
    }
}
