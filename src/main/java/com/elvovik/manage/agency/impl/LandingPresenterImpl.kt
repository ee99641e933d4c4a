/*
 * Loads landing-screen data and sub-member production figures from two HTTP endpoints, and sends
 * chat messages over the shared websocket client. The caller passes in lists that are refilled in
 * place: each is cleared and then re-added to, so anything holding the same references sees the
 * new contents. Every request body carries the company code, username and token from the User
 * singleton. Both fetch methods call view.startLoading first. A response that contains an
 * "Invalid_Token" key opens a login dialog instead of updating any data.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.fragment.LandingFragment
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.LandingPresenter
import com.elvovik.manage.agency.model.Chat
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.ProductionBreakdown
import com.elvovik.manage.agency.model.Ranking
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import org.json.JSONArray
import org.json.JSONObject

/**
 * The five lists belong to the caller and this presenter only mutates them; it never replaces
 * them. The view is used to report progress and failures, and to choose the context for the login
 * dialog.
 */
class LandingPresenterImpl(val view: BaseView, val pollList: ArrayList<Poll>, val eventList: ArrayList<Event>, val rankList: ArrayList<Ranking>, val chatList: ArrayList<Chat>, val breakdownList: ArrayList<ProductionBreakdown>): LandingPresenter {

    /**
     * Builds one message frame and sends it straight away. For a group chat, msgTo is also written
     * as M_GROUP_ID; a direct message gets an empty group id. loadComplete runs after the send
     * attempt whether or not the send succeeded.
     */
    override fun sendChatMessage(text: String, msgTo: String, fileUrl: String, fileType: String, isGroupChat: Boolean) {
        var body = JSONObject()
        body.put("M_PROC_TYPE", "message")
        body.put("company_id", User.getInstance().companyCode)
        body.put("PROFILE_PIC", User.getInstance().profileImageUrl)
        body.put("M_MESSAGE_FROM", User.getInstance().username)
        body.put("M_MESSAGE_TO", msgTo)
        body.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)
        body.put("M_MESSAGE_DTL", text)
        if (isGroupChat) {
            body.put("M_GROUP_DIRECT_FLAG", "G")
            body.put("M_GROUP_ID", msgTo)
        } else {
            body.put("M_GROUP_DIRECT_FLAG", "D")
            body.put("M_GROUP_ID", "")
        }
        // Only an exactly empty fileUrl counts as no file. For example, "" gives "N", while " " or
        // any URL gives "Y".
        if(fileUrl == ""){
            body.put("M_FILE_FLAG", "N")
        }else{
            body.put("M_FILE_FLAG", "Y")
        }
        body.put("M_FILE_TYPE", fileType)
        body.put("M_FILE_URL", fileUrl)
        body.put("M_SENT_TIME", "")
        body.put("M_FILE ", "")
        body.put("token", User.getInstance().token)
        try {
            // Sending needs an open socket client. A null client or a failed send drops the message
            // and tells the user so.
            AgencyWebSocketService.mWebSocketClient!!.send(body.toString())
        }catch (ex: Exception){
            User.showRequestFailed(view)
        }
        view.loadComplete()
    }


    /**
     * Posts the same filter fields as getLandingInfo to a different endpoint. It touches only
     * breakdownList, which gets the "production_info_breakdown" array of a valid response.
     */
    override fun getSubMemberProductionList(year: String, month: String, prodType: String, groupType: String, yearlyMonthlyType: String) {
        view.startLoading()

        var body = JSONObject()
        body.put("company_id", User.getInstance().companyCode)
        body.put("agent_key", User.getInstance().username)
        body.put("token", User.getInstance().token)
        body.put("phone_type", "")
        body.put("year", year)
        body.put("month", month)
        body.put("prod_type", prodType)
        body.put("group_type", groupType)
        body.put("yearly_monthly_type", yearlyMonthlyType)

        Fuel.post("https://x.example/servlet/AMS_GetSubMemberProductionList").body(body.toString()).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> try {
                    // The token counts as invalid when the response is a JSON object with an
                    // "Invalid_Token" key, whatever its value. If the body is not a JSON object,
                    // the inner catch swallows the parse error and the flag stays true, so the
                    // next JSONObject(rsp) throws into the outer catch.
                    var isValidToken = true
                    var rsp = result.get()
                    try {
                        JSONObject(rsp).get("Invalid_Token")
                        isValidToken = false
                    }catch (ex: Exception) {}

                    if (!isValidToken) {
                        // A fragment's context is null when it is detached, and then no dialog
                        // appears. A view that is neither a Fragment nor an AppCompatActivity gets
                        // no dialog either.
                        if (view is Fragment){
                            view.context?.let { User.showRequestLoginDialog(it) }
                        }else if (view is AppCompatActivity){
                            User.showRequestLoginDialog(view)
                        }
                    } else {

                        //Production breakdown
                        val prodBreakdownListJSON = JSONObject(rsp).get("production_info_breakdown")
                        val prodBreakdownType = object: TypeToken<ArrayList<ProductionBreakdown>>(){}.type
                        // The array is parsed into a temporary list before breakdownList is
                        // cleared, so a parse failure leaves the previous entries in place.
                        val breakdownArrayList = Gson().fromJson<ArrayList<ProductionBreakdown>>(prodBreakdownListJSON.toString(), prodBreakdownType)
                        breakdownList.clear()
                        for(item in breakdownArrayList){
                            breakdownList.add(item)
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

    /**
     * Refills the poll, event, chat and ranking lists, stores target and submit on
     * LandingFragment, and rebuilds the user's admin group ids. The sections run in sequence, and
     * each list is committed before the next section is parsed. An exception partway through
     * therefore leaves the earlier lists already updated.
     */
    override fun getLandingInfo(year: String, month: String, prodType: String, groupType: String, yearlyMonthlyType: String) {
        view.startLoading()

        var body = JSONObject()
        body.put("company_id", User.getInstance().companyCode)
        body.put("agent_key", User.getInstance().username)
        body.put("token", User.getInstance().token)
        body.put("phone_type", "")
        body.put("year", year)
        body.put("month", month)
        body.put("prod_type", prodType)
        body.put("group_type", groupType)
        body.put("yearly_monthly_type", yearlyMonthlyType)

        Fuel.post("https://x.example/servlet/AMS_GetMainPageDisplay").body(body.toString()).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    // A failed request is reported and ends the loading; the screen keeps what it
                    // showed.
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> try {
                    var isValidToken = true
                    var rsp = result.get()
                    try {
                        JSONObject(rsp).get("Invalid_Token")
                        isValidToken = false
                    }catch (ex: Exception) {}

                    if (!isValidToken) {
                        if (view is Fragment){
                            view.context?.let { User.showRequestLoginDialog(it) }
                        }else if (view is AppCompatActivity){
                            User.showRequestLoginDialog(view)
                        }
                    } else {

                        //Poll
                        val pollListJSON = JSONObject(rsp).get("poll_list")
                        val pollType = object: TypeToken<ArrayList<Poll>>(){}.type
                        val pollArrayList = Gson().fromJson<ArrayList<Poll>>(pollListJSON.toString(), pollType)
                        // Polls are sorted ascending by start date, using that field's own
                        // ordering, before they are copied in.
                        pollArrayList.sortBy { it -> it.m_POLL_START_DATE }
                        pollList.clear()
                        for(poll in pollArrayList){
                            pollList.add(poll)
                        }
                        // Clearing the temporary list does not affect pollList. pollList holds
                        // references to the same Poll objects, not to the list.
                        pollArrayList.clear()


                        //Event
                        val eventListJSON = JSONObject(rsp).get("event_list")
                        val eventType = object: TypeToken<ArrayList<Event>>(){}.type
                        val eventArrayList = Gson().fromJson<ArrayList<Event>>(eventListJSON.toString(), eventType)
                        // Events are sorted ascending by start date, the same way as polls.
                        eventArrayList.sortBy { it -> it.m_EVENT_START_DATE }
                        eventList.clear()
                        for(event in eventArrayList){
                            eventList.add(event)
                        }
                        eventArrayList.clear()


                        //Chat
                        val chatListJSON = JSONObject(rsp).get("chat_title_list")
                        val chatType = object: TypeToken<ArrayList<Chat>>(){}.type
                        val chatArrayList = Gson().fromJson<ArrayList<Chat>>(chatListJSON.toString(), chatType)
                        // Chats are sorted descending by SENT_TIME, so the latest conversation
                        // comes first.
                        chatArrayList.sortByDescending { it -> it.SENT_TIME }
                        chatList.clear()
                        for(chat in chatArrayList){
                            chatList.add(chat)
                        }
                        chatArrayList.clear()


                        //Ranking
                        val rankListJSON = JSONObject(rsp).get("rank_info")
                        val rankType = object: TypeToken<ArrayList<Ranking>>(){}.type
                        val rankArrayList = Gson().fromJson<ArrayList<Ranking>>(rankListJSON.toString(), rankType)
                        rankList.clear()
                        for(rank in rankArrayList){
                            rankList.add(rank)
                        }
                        // Pad the ranking to five entries
                        while (rankList.size < 5) {
                            // Padding entries are numbered by position. If the server returns 2
                            // rankings, Ranking("3"), Ranking("4") and Ranking("5") are added.
                            // Five or more rankings are kept unchanged.
                            rankList.add(Ranking((rankList.size + 1).toString()))
                        }
                        rankArrayList.clear()


                        //Target and Submit
                        val productionInfoListJSON = JSONObject(rsp).get("production_info")
                        val productionInfoJSONArray = JSONArray(productionInfoListJSON.toString())
                        // Only the first element of "production_info" is read. An empty array
                        // throws here, after the poll, event, chat and ranking lists have already
                        // been refilled, and the catch below ends it like a failed request.
                        val productionInfo = productionInfoJSONArray.get(0)
                        // Both values are stored as strings in LandingFragment's shared fields. A
                        // JSON null becomes "null", and a missing key throws into the outer catch.
                        LandingFragment.target = JSONObject(productionInfo.toString()).get("TARGET").toString()
                        LandingFragment.submit = JSONObject(productionInfo.toString()).get("SUBMIT").toString()


                        //Group Admin List
                        val adminGroupListJSON = JSONObject(rsp).get("group_admin_list")
                        val adminGroupJSONArray = JSONArray(adminGroupListJSON.toString())
                        // The list is emptied before refilling, so its ids always match the latest
                        // response. Each element must be an object with an M_GROUP_KEY.
                        User.getInstance().adminGroupIdList.clear()
                        for (i in 0 until adminGroupJSONArray.length()) {
                            val adminIdJSON = JSONObject(adminGroupJSONArray.get(i).toString())
                            User.getInstance().adminGroupIdList.add(adminIdJSON.get("M_GROUP_KEY").toString())
                        }
                        // Every cached group gets its admin flag from membership in the new id
                        // list. For example, with ids ["7"], groups whose TID is "7" and "9"
                        // become "Y" and "N".
                        for(group in User.getInstance().groupList) {
                            if (User.getInstance().adminGroupIdList.contains(group.TID)) {
                                group.m_IS_ADMIN = "Y"
                            } else {
                                group.m_IS_ADMIN = "N"
                            }
                        }
                        // Loading ends here only after every section has parsed. Any earlier throw
                        // reaches the catch below instead.
                        view.loadComplete()

                    }

                } catch (e: Exception) {
                    // Any parse or lookup failure in the success branch is reported like a network
                    // failure. Lists that were already refilled are not rolled back.
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
            }
        }
    }
    
}
