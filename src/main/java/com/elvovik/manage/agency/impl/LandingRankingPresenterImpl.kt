/*
 * Fetches the landing-page ranking for one year, month, product type, group type and period, then
 * refreshes the signed-in user's admin groups. The request takes the company code, username and
 * token from the User singleton. A reply holding "Invalid_Token" opens a login prompt instead of
 * being parsed. Otherwise rankList is refilled in place and padded to ten rows, adminGroupIdList
 * is rebuilt from "group_admin_list", and each group's admin flag is set from it. loadComplete
 * follows startLoading on every path except the login prompt.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.LandingRankingPresenter
import com.elvovik.manage.agency.model.Ranking
import com.elvovik.manage.agency.model.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * rankList belongs to the caller and is changed in place, never replaced, so a view holding the
 * same list sees the new rows.
 */
class LandingRankingPresenterImpl(val view: BaseView, val rankList: ArrayList<Ranking>): LandingRankingPresenter {
    override fun getRankingList(year: String, month: String, prodType: String, groupType: String, yearlyMonthlyType: String) {
        view.startLoading()
        val parameters = JSONObject()
        parameters.put("company_id", User.getInstance().companyCode)
        parameters.put("agent_key", User.getInstance().username)
        parameters.put("token", User.getInstance().token)
        parameters.put("phone_type", "")
        parameters.put("year", year)
        parameters.put("month", month)
        parameters.put("prod_type", prodType)
        parameters.put("group_type", groupType)
        parameters.put("yearly_monthly_type", yearlyMonthlyType)

        // A transport failure, or an answer without the ranking or admin list, is reported and
        // ends the loading.
        Fuel.post("https://server.example/servlet/AMS_GetMainPageDisplay").body(parameters.toString()).responseString { request, response, result ->
            when(result){
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> try {
                    //Json
                    var valid = true
                    val tmp : String = result.get()
                    try{
                        // get throws when the key is absent or the body is not a JSON object, so
                        // valid stays true only through the empty catch; any value under the key
                        // marks the token invalid.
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
                        // Parsing runs only when the token is valid. A missing "rank_info" key
                        // throws here, before the list is touched.
                        val responseJsonString : String = JSONObject(result.get()).get("rank_info").toString()
                        val listType = object : TypeToken<ArrayList<Ranking>>(){}.type
                        val getRankingList : ArrayList<Ranking> = Gson().fromJson( responseJsonString, listType)

                        //copy instance data
                        rankList.clear()
                        getRankingList.forEach{
                            rankList.add(it)
                        }

                        // pad the ranking up to 10 entries
                        while (rankList.size < 10){
                            // If the server sends 7 rows, rows with RANK "8", "9" and "10" are
                            // appended, each with TYPE set to prodType.
                            val ranking = Ranking(RANK = (rankList.size+1).toString(), TYPE = prodType)
                            rankList.add(ranking)
                        }
                        getRankingList.clear()

                        val responseJsonString_group : String = JSONObject(result.get()).get("group_admin_list").toString()
                        val jsonArrayGroup = JSONArray(responseJsonString_group)

                        // Cleared only after "group_admin_list" has been read, so a missing key
                        // keeps the old admin list while rankList already holds the new rows.
                        User.getInstance().adminGroupIdList.clear()
                        // i counts from 0 upward through withIndex, so keys are read in array
                        // order; v is not used.
                        for((i,v) in (jsonArrayGroup.length()-1 downTo 0).withIndex()) {
                            val temp: JSONObject = JSONObject(jsonArrayGroup.get(i).toString())
                            User.getInstance().adminGroupIdList.add(temp.get("M_GROUP_KEY").toString())
                        }

                        // Every group is reset, so one that is no longer listed becomes "N".
                        User.getInstance().groupList.forEach{
                            if(User.getInstance().adminGroupIdList.contains(it.TID))
                                it.m_IS_ADMIN = "Y"
                            else
                                it.m_IS_ADMIN = "N"
                        }

                        view.loadComplete()
                    }
                } catch (e: Exception) {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
            }

        }
    }
}
