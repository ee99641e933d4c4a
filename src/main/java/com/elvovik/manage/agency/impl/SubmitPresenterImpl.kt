/*
 * Loads an agent's submit records for one month, and the years and months that have records, into
 * lists the caller passes in. Both methods post a raw JSON body holding the logged-in user's
 * company code, username as agent_key, and token. A successful response holding an Invalid_Token
 * key opens the login dialog. Otherwise getSubmitList refills list, getSubmitMonthYearOverview
 * refills yearMonthList, and each then calls loadComplete. Each list must be non-null by the time
 * its method's response arrives, since both are dereferenced with !!.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.SubmitPresenter
import com.elvovik.manage.agency.model.SubmitRecord
import com.elvovik.manage.agency.model.SubmitYearMonth
import com.elvovik.manage.agency.model.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * Does not own the lists: it clears and refills the caller's ArrayList instances in place, so
 * anyone holding the same references sees the new data after loadComplete.
 */
class SubmitPresenterImpl(
        val view:BaseView,
        val list: ArrayList<SubmitRecord>?,
        val yearMonthList: ArrayList<SubmitYearMonth>?
) : SubmitPresenter {

    /**
     * year and month are passed through as given strings; unlike adding a submit, the request body
     * is a JSON string rather than form fields.
     */
    override fun getSubmitList(year: String, month: String) {
        view.startLoading()
        val requestJsonObject = JSONObject()
        requestJsonObject.put("company_id", User.getInstance().companyCode)
        requestJsonObject.put("agent_key", User.getInstance().username)
        requestJsonObject.put("token", User.getInstance().token)
        requestJsonObject.put("phone_type", "")
        requestJsonObject.put("year",year)
        requestJsonObject.put("month",month)
        Fuel.post("https://x.agencyportal.example/servlet/AMS_GetSubmitRecordList")
                .body(requestJsonObject.toString())
                .responseString { request, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val responseString = result.get()
                            // A response carrying "Invalid_Token" means the session has expired
                            var isTokenValid = true
                            // A body that is not a JSON object, or lacks the key, makes get throw;
                            // the empty catch then counts the token as valid.
                            try {
                                val data = result.get()
                                JSONObject(data).get("Invalid_Token")
                                isTokenValid = false
                            } catch (e: Exception) {
                            }
                            if (!isTokenValid) {
                                if (view is Fragment) {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                // The list is emptied before parsing, so if submit_list is missing
                                // or malformed, the exception from get or fromJson leaves it
                                // empty.
                                list!!.clear()
                                var data = JSONObject(responseString).get("submit_list")
                                // The TypeToken keeps the ArrayList<SubmitRecord> element type,
                                // which Gson needs to build SubmitRecord objects rather than
                                // generic maps.
                                val sType = object : TypeToken<ArrayList<SubmitRecord>>() {}.type
                                val submitList = Gson().fromJson<Any>(data.toString(), sType) as ArrayList<SubmitRecord>
                                // Records are copied into the passed-in list rather than replacing
                                // it, which keeps the caller's reference valid.
                                for (record in submitList) {
                                    list!!.add(record)
                                }
                                view.loadComplete()
                            }
                        }
                        is Result.Failure -> {
                            // A failed request is reported and ends the loading; the list stays
                            // as it was.
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                    }
                }

    }

    /**
     * Builds yearMonthList as one SubmitYearMonth per distinct M_YEAR, newest year first, with
     * each year holding its months in response order.
     */
    override fun getSubmitMonthYearOverview() {
        view.startLoading()
        val requestJsonObject = JSONObject()
        requestJsonObject.put("company_id", User.getInstance().companyCode)
        requestJsonObject.put("agent_key", User.getInstance().username)
        requestJsonObject.put("token", User.getInstance().token)
        requestJsonObject.put("phone_type", "")
        Fuel.post("https://x.agencyportal.example/servlet/AMS_GetSubmitYearMonthOverview")
                .body(requestJsonObject.toString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // A response carrying "Invalid_Token" means the session has expired
                            var isTokenValid = true
                            try {
                                val data = result.get()
                                JSONObject(data).get("Invalid_Token")
                                isTokenValid = false
                            } catch (e: Exception) {
                            }
                            if (!isTokenValid) {
                                if (view is Fragment) {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                yearMonthList!!.clear()
                                // Each element of submit_year_list must be an object whose M_YEAR
                                // and M_MONTH are JSON strings; the as String casts below throw on
                                // numbers.
                                val array = JSONArray(JSONObject(result.get()).get("submit_year_list").toString())
                                val yearArray: ArrayList<String> = ArrayList()
                                var list = ArrayList<JSONObject>()
                                // For an empty array the range 0..-1 has no values, so nothing is
                                // added and yearMonthList stays empty.
                                for (i in 0..(array.length() - 1)) {
                                    list.add(array.getJSONObject(i))
                                }

                                // Years are compared as strings, which orders same-length years
                                // like numbers; the sort is stable, so entries of one year keep
                                // their response order.
                                list = ArrayList(list.sortedByDescending { it ->
                                    it.get("M_YEAR") as String
                                }
                                )

                                // Grouping relies on the sort: equal years are now adjacent, so a
                                // year already seen always belongs to the last SubmitYearMonth.
                                // Example: 2019/01, 2020/03, 2019/05 sorts to 2020/03, 2019/01,
                                // 2019/05 and yields [2020: 03], [2019: 01, 05].
                                for (i in 0..(list.size - 1)) {
                                    // yearArray only records which years already have an entry;
                                    // duplicate months within a year are kept, not merged.
                                    if (!yearArray.contains(
                                                    JSONObject(list.get(i).toString())
                                                            .get("M_YEAR") as String
                                            )
                                    ) {
                                        yearArray.add(
                                                JSONObject(list.get(i).toString())
                                                        .get("M_YEAR") as String
                                        )
                                        yearMonthList!!.add(
                                                SubmitYearMonth(
                                                        JSONObject(list.get(i).toString())
                                                                .get("M_YEAR") as String,
                                                        ArrayList()
                                                )
                                        )
                                        // The first month of a new year goes into the entry just
                                        // appended.
                                        yearMonthList!!.get(yearMonthList!!.size - 1).monthList.add(
                                                JSONObject(list.get(i).toString())
                                                        .get("M_MONTH") as String
                                        )
                                    } else {
                                        yearMonthList!!.get(yearMonthList!!.size - 1).monthList.add(
                                                JSONObject(list.get(i).toString())
                                                        .get("M_MONTH") as String
                                        )
                                    }
                                }
                                // loadComplete comes only after the whole year list has been
                                // rebuilt.
                                view.loadComplete()
                            }
                        }
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                    }
                }

    }
}
