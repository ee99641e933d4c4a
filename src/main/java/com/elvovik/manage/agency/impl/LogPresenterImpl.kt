/*
 * Fetches the signed-in user's log entries and copies them into the caller's logList. The request
 * uses the company code, username and token from the User singleton. A reply containing
 * "Invalid_Token" opens a login prompt, and any other reply is parsed from its "log_list" array.
 * startLoading is called first, and loadComplete follows a transport failure or a parsed list, but
 * not the login prompt.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.LogPresenter
import com.elvovik.manage.agency.model.Log
import com.elvovik.manage.agency.model.User
import org.json.JSONObject

/**
 * logList belongs to the caller and is refilled in place, so anything bound to it sees the new
 * entries.
 */
class LogPresenterImpl(val view: BaseView, val logList: ArrayList<Log>): LogPresenter {

    override fun getLogList() {
        view.startLoading()
        val parameters = JSONObject()
        parameters.put("company_id", User.getInstance().companyCode)
        parameters.put("login_name", User.getInstance().username)
        parameters.put("token", User.getInstance().token)
        // On failure the user is told, and the list stays as it was.
        Fuel.post("https://server.example/servlet/AMS_GetLogByUser").body(parameters.toString()).responseString { request, response, result ->
            when(result){
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> {
                    //Json
                    var valid = true
                    val tmp : String = result.get()
                    try{
                        // Throws when the key is missing or the body is not a JSON object, leaving
                        // valid true; any value under the key counts as an invalid token.
                        JSONObject(tmp).get("Invalid_Token")
                        valid = false
                    }catch (e:Exception){

                    }
                    if(!valid){
                        if(view is Fragment)
                            view.getContext()?.let { User.showRequestLoginDialog(it) }
                        else if(view is AppCompatActivity)
                            User.showRequestLoginDialog(view)
                    }else{
                        val responseJsonString : String = JSONObject(result.get()).get("log_list").toString()
                        val listType = object : TypeToken<ArrayList<Log>>(){}.type
                        val getLogList : ArrayList<Log> = Gson().fromJson( responseJsonString, listType)
                        // Cleared only after the new list has parsed, so a parse error thrown
                        // above leaves the old entries in place.
                        logList.clear()
                        getLogList.forEach{
                            logList.add(it)
                        }
                        getLogList.clear()
                        view.loadComplete()
                    }
                }
            }

        }
    }
}
