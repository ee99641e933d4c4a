/*
 * Fetches an agent's target and submission records from a server, groups them by year into the
 * shared yearList and signals progress through a BaseView. getTargetList posts the user's company
 * code, username and token as JSON. On success it either prompts for login, when the reply carries
 * an Invalid_Token key, or rebuilds yearList and the user's yearSection. Within each year, records
 * are ordered by the product codes in ORDER through comparator. loadComplete follows every failure
 * and every successful parse, but not the login prompt.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TargetPresenter
import com.elvovik.manage.agency.model.TargetDetail
import com.elvovik.manage.agency.model.TargetYear
import com.elvovik.manage.agency.model.User
import org.json.JSONObject

class TargetPresenterImpl(
        val view: BaseView,
        val yearList : ArrayList<TargetYear>)
    : TargetPresenter {

    val ORDER = arrayOf("AFYP", "AFYC", "FYP", "FYC", "CASE", "HNP", "RECRUIT")

    /**
     * Orders by position in ORDER, ignoring case of M_PROD_TYPE; a type missing from ORDER gets
     * index -1 and so sorts before every listed type. Example: "fyc" (3) against "AFYP" (0) gives
     * 3, so AFYP comes first.
     */
    var comparator = Comparator<TargetDetail> { s1, s2 -> ORDER.indexOf(s1.M_PROD_TYPE.toUpperCase()) - ORDER.indexOf(s2.M_PROD_TYPE.toUpperCase()) }

    override fun getTargetList() {
        view.startLoading()
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type", "")
        val data = json.toString()
        Fuel.post("https://server.example/servlet/AMS_GetTargetRecordList").body(data)
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                        // A body that is not JSON, or lacks a list, counts as a valid token here; the
                        // parse below then throws, and the catch ends it like a failed request.
                        is Result.Success -> try {
                            //is_Tokent  invalid  or valid
                            var isTokenInvalid = true
                            // get throws when the key is absent or the body is not a JSON object,
                            // which clears the flag; only a present Invalid_Token key keeps it
                            // true.
                            try {
                                JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isTokenInvalid = false
                            }
                            if (isTokenInvalid) {
                                if (view is Fragment) {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                // Cleared before parsing, so if a later step throws, yearList is
                                // left empty or partly rebuilt.
                                yearList.clear()
                                val resultProdJSON = JSONObject(result.get()).get("target_list")
                                val listType = object : TypeToken<ArrayList<TargetDetail>>() {}.type
                                val targetList : ArrayList<TargetDetail> = Gson().fromJson<ArrayList<TargetDetail>>(resultProdJSON.toString(), listType)
                                val submitJSON = JSONObject(result.get()).get("submit_list")
                                val submitList = Gson().fromJson<ArrayList<TargetDetail>>(submitJSON.toString(), listType)
                                // Submissions join the target records so one pass groups both;
                                // M_TYPE tells them apart below.
                                submitList.map{ targetList.add(it)}
                                User.getInstance().yearSection.clear()
                                // Sorting by M_YEAR descending makes equal years adjacent, so the
                                // last element of yearList is always the group of the current
                                // record. Example: years 2021, 2022, 2021 sort to 2022, 2021,
                                // 2021, giving two TargetYear entries, the second holding both
                                // 2021 records.
                                targetList.sortedByDescending {
                                    it.M_YEAR
                                }.map {
                                    if (!User.getInstance().yearSection.contains(it.M_YEAR)) {
                                        User.getInstance().yearSection.add(it.M_YEAR)
                                        yearList.add(TargetYear(it.M_YEAR))
                                        // Only M_TYPE "S" goes to submitList; any other value goes
                                        // to targetList.
                                        if(it.M_TYPE == "S") {
                                            yearList[yearList.lastIndex].submitList.add(it)
                                        } else {
                                            yearList[yearList.lastIndex].targetList.add(it)
                                        }
                                    } else {
                                        if (it.M_TYPE == "S") {
                                            yearList[yearList.lastIndex].submitList.add(it)
                                        } else {
                                            yearList[yearList.lastIndex].targetList.add(it)
                                        }
                                    }
                                }
                                // Sorting happens after grouping, so yearList keeps its descending
                                // year order while each list follows ORDER.
                                yearList.map { it.targetList.sortWith(comparator) }
                                yearList.map { it.submitList.sortWith(comparator) }
                                view.loadComplete()
                            }
                        } catch (e: Exception) {
                            // Parse errors show the same message as a failed request.
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                    }
                }
    }

}
