/*
 * Fetches an agent's award data and award years from the server and sends edited awards back,
 * writing the results into lists the caller passed in. Each method follows the same path: show
 * loading on the view, build a request from the current User's company code, agent key and token,
 * then handle the reply in a Fuel callback. A failed request shows an error, and a reply that has
 * an Invalid_Token key opens the login dialog. Any other reply is parsed into the shared lists, or
 * static fields, and the view is told loading is complete.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.fragment.AwardDetailFragment
import com.elvovik.manage.agency.interfaces.AwardPresenter
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.model.Award
import com.elvovik.manage.agency.model.SubAward
import com.elvovik.manage.agency.model.User

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

/**
 * The three lists belong to the caller and are cleared and refilled in place, so the view sees new
 * data through its own references. Each is force-unwrapped only on the path that uses it, so it
 * may be null if that path is never taken.
 */
class AwardPresenterImpl(
    val view: BaseView,
    val list: ArrayList<Award>?,
    val yearList: ArrayList<String>?,
    val subAwardlist: ArrayList<SubAward>?
) : AwardPresenter {
    /**
     * With isSubList false, replies fill list with Award groups and set AwardDetailFragment's
     * production figures; with it true, they fill subAwardlist as a flat list.
     */
    override fun getAwardList(year: String, isSubList: Boolean) {
        view.startLoading()
        var json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type",  "")
        json.put("year",year)
        Fuel.post("https://server.example/servlet/AMS_GetAwardList")
            .body(json.toString())
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        User.showRequestFailed(view)
                        view.loadComplete()
                    }
                    is Result.Success -> {
                        val data = result.get()
                        var invalidToken = false
                        try {
                            // JSONObject.get throws when the key is absent or the body is not
                            // JSON, so invalidToken turns true only when the key is present; the
                            // throw is swallowed on purpose.
                            JSONObject(data).get("Invalid_Token")
                            invalidToken = true
                        } catch (e: Exception) {
                        }
                        if(invalidToken){
                            // The login dialog needs a Context; a Fragment's context is null once
                            // it is detached, and then no dialog is shown.
                            if(view is Fragment) {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else if (view is AppCompatActivity){
                                User.showRequestLoginDialog(view)
                            }
                        } else {
                            // award_list must be a JSON array in the reply; it is turned back into
                            // text so Gson can map each element to a SubAward.
                            val array = JSONArray(JSONObject(data).get("award_list").toString())
                            val slist = Gson().fromJson<ArrayList<SubAward>>(array.toString(),
                                object : TypeToken<ArrayList<SubAward>>() {}.type
                            )

                            if(!isSubList) {
                                list!!.clear()
                                var titleListString = arrayListOf<String>()
                                val productionInfo = JSONObject(data).get("agent_production_info")
                                // Each M_ key must exist in agent_production_info, since get
                                // throws on a missing key. The values are stored as text in static
                                // fields that the detail screen reads later.
                                AwardDetailFragment.afyp = JSONObject(productionInfo.toString()).get("M_AFYP").toString()
                                AwardDetailFragment.afyc = JSONObject(productionInfo.toString()).get("M_AFYC").toString()
                                AwardDetailFragment.fyp = JSONObject(productionInfo.toString()).get("M_FYP").toString()
                                AwardDetailFragment.fyc = JSONObject(productionInfo.toString()).get("M_FYC").toString()
                                AwardDetailFragment.case = JSONObject(productionInfo.toString()).get("M_CASE").toString()
                                AwardDetailFragment.hnp = JSONObject(productionInfo.toString()).get("M_HNP").toString()
                                AwardDetailFragment.recruit = JSONObject(productionInfo.toString()).get("M_RECRUIT").toString()
                                slist.sortBy {
                                    it.m_AWARD_TITLE
                                }
                                // Sorted by title, so each new title starts a new Award group
                                slist.forEach{
                                    // Example: titles B, A, B sort to A, B, B. A opens Award(A)
                                    // holding one item, the first B opens Award(B), and the second
                                    // B is added to that same last group.
                                    if(!titleListString.contains(it.m_AWARD_TITLE)) {
                                        titleListString.add(it.m_AWARD_TITLE)
                                        list.add(Award(it.m_AWARD_TITLE))
                                        list[list.size - 1].awardList.add(it)
                                    } else {
                                        list[list.size - 1].awardList.add(it)
                                    }
                                }
                            } else {
                                subAwardlist!!.clear()
                                slist.forEach{
                                    subAwardlist.add(it)
                                }
                            }
                            view.loadComplete()
                        }
                    }
                }
            }
    }

    /**
     * The year list is always cleared on success, so an invalid-token reply leaves it empty while
     * loadComplete still runs.
     */
    override fun getAwardYearList() {
        view.startLoading()
        var json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type",  "")
        Fuel.post("https://server.example/servlet/AMS_GetAwardYearList")
            .body(json.toString())
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        User.showRequestFailed(view)
                        view.loadComplete()
                    }
                    is Result.Success -> {
                        yearList!!.clear()
                        val data = result.get()
                        var invalidToken = false
                        try {
                            JSONObject(data).get("Invalid_Token")
                            invalidToken = true
                        } catch (e: Exception) {
                        }
                        if(invalidToken){
                            if(view is Fragment) {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else if (view is AppCompatActivity){
                                User.showRequestLoginDialog(view)
                            }
                        } else {
                            val array = JSONArray(JSONObject(data).get("award_year_list").toString())
                            // Each element of award_year_list must be a JSON string, or the cast
                            // throws.
                            for(i in 0 until array.length()) yearList.add(array[i] as String)
                        }
                        view.loadComplete()
                    }
                }
            }
    }

    /**
     * The whole list is sent in one request, tagged with the device's current calendar year rather
     * than a year the caller picks.
     */
    override fun CRUDAwardToServer(subAwardList: ArrayList<SubAward>){
        view.startLoading()
        // Gson turns the list into a JsonArray tree, which goes into the form as one
        // award_group_list value.
        val objectGroupList = Gson().toJsonTree(
            subAwardList,
            object : TypeToken<ArrayList<SubAward>>() {}.type
        ) as JsonArray
        // Unlike the other two calls, no agent_key is sent here, only the company and the token.
        val parameters = listOf(
            "company_id" to User.getInstance().companyCode,
            "token" to User.getInstance().token,
            "phone_type" to "",
            "year" to Calendar.getInstance().get(Calendar.YEAR).toString(),
            "award_group_list" to objectGroupList
        )
        // The boundary comes from the current time in milliseconds, so a clock reading of 123
        // gives ===123===. It only has to stay out of the part contents.
        val boundary = "===${System.currentTimeMillis()}===";
        // These headers go with this upload alone; later requests keep their own Content-Type.
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
            "Accept-Charset" to "UTF-8",
            "Connection" to "Keep-Alive",
            "Cache-Control" to "no-cache")

        // Fuel.upload sends the parameters as a multipart POST, and the boundary in the
        // Content-Type header tells the server how to split the parts.
        Fuel.upload("https://server.example/servlet/AMS_AwardHandler", Method.POST, parameters)
            .header(headers)
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        User.showRequestFailed(view)
                        view.loadComplete()
                    }
                    is Result.Success -> {
                        val data = result.get()
                        var invalidToken = false
                        try {
                            JSONObject(data).get("Invalid_Token")
                            invalidToken = true
                        } catch (e: Exception) {
                        }
                        if(invalidToken){
                            // This token branch, like the one in getAwardList, never calls
                            // loadComplete, so the loading state is left for the login flow to
                            // handle.
                            if(view is Fragment) {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else if (view is AppCompatActivity){
                                // On success the view is cast to Activity and finished, so this
                                // method needs a view that is an Activity; a Fragment view makes
                                // the cast throw.
                                User.showRequestLoginDialog(view)
                            }
                        } else {
                            (view as Activity).finish()
                        }
                    }
                }
            }
    }
}
