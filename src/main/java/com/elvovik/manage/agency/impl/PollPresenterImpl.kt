/*
 * Drives the poll screens by posting requests to the poll service with Fuel, parsing the JSON
 * replies with Gson, and writing the results into shared lists before notifying the view. Those
 * lists are AddPollFragment.selectedGroupList, PollFragment's past and current lists, the
 * constructor's attendeeList, or a Poll's optionList. Each network method takes the same path:
 * build parameters from the User singleton, post, show an error on failure, and on success probe
 * the reply for an Invalid_Token key to decide between a login dialog and parsing. Most methods
 * cast view to PollCRUDView, so the view must implement it as well as BaseView. SubmitPollToServer
 * chains into getPollOptionList, and new or rebroadcast polls are announced to each group over the
 * websocket chat.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.CreatePollActivity
import com.elvovik.manage.agency.fragment.AddPollFragment
import com.elvovik.manage.agency.fragment.PollFragment
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.PollCRUDView
import com.elvovik.manage.agency.interfaces.PollPresenter
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.PollAttendee
import com.elvovik.manage.agency.model.PollGroup
import com.elvovik.manage.agency.model.PollOption
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

import java.sql.Timestamp

import org.json.JSONArray
import org.json.JSONObject

/**
 * view receives the loading and completion calls; attendeeList is used only by getPollMemberList,
 * which needs it non-null; activity is used only by CRUDPollToServer to close or pop the screen
 * after a save.
 */
class PollPresenterImpl(val view: BaseView,
                        val attendeeList: ArrayList<PollGroup>?,
                        val activity: AppCompatActivity?): PollPresenter {

    /**
     * Rebuilds AddPollFragment.selectedGroupList from a poll's selected groups, then calls
     * loadGroupComplete. It does not call startLoading, and its failure branch sends no completion
     * call.
     */
    override fun getPollGroupList(pollId: String) {
        val params = JSONObject()
        params.put("company_id", User.getInstance().companyCode)
        params.put("poll_id", pollId)
        params.put("token", User.getInstance().token)
        // phone_type is sent empty by every request in this class.
        params.put("phone_type", "")


        // baseHeaders belongs to the shared FuelManager instance, so this header also applies to
        // later requests made through it; each form-posting method sets it again before posting.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        // The JSON object's text is posted as the raw body.
        Fuel.post("https://api.poll-service.example/servlet/AMS_GetPollGroupSelectedList")
                .body(params.toString())
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            // isValidToken stays false when the response carries an "Invalid_Token" key
                            var isValidToken = false
                            // The reply is parsed only to probe for the key; if the body is not
                            // JSON at all, the parse itself throws and the flag also becomes true.
                            try {
                                val json = JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {
                                if (view is Fragment)
                                    // A Fragment view opens the dialog with its context (asserted
                                    // non-null); an activity view passes itself; any other view
                                    // type gets neither a dialog nor a completion call.
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                val data = JSONObject(result.get()).get("poll_group_selected_list")
                                val listType = object : TypeToken<java.util.ArrayList<Group>>() {

                                }.type
                                val groupList = Gson().fromJson<java.util.ArrayList<Group>>(data.toString(), listType)


                                // Cleared, then refilled with the matching objects from User's
                                // groupList rather than the parsed ones. For example, reply titles
                                // [Sales, Ops] against user groups [Ops, Sales, HR] give [Sales,
                                // Ops], in reply order; a reply title with no match is dropped.
                                AddPollFragment.selectedGroupList.clear()
                                for (group in groupList) {
                                    for (i in 0 until User.getInstance().groupList.size) {
                                        if (group.m_GROUP_TITLE == User.getInstance().groupList[i].m_GROUP_TITLE) {
                                            AddPollFragment.selectedGroupList.add(User.getInstance().groupList[i])
                                            // break keeps only the first user group with that
                                            // title when titles repeat.
                                            break
                                        }

                                    }
                                }

                                (view as PollCRUDView).loadGroupComplete()

                            }
                        }

                    }

                }

    }

    /**
     * Regroups everyone's votes on currentPoll into attendeeList, one PollGroup per option.
     * currentPoll.optionList must already be filled, for example by getPollOptionList, or only the
     * trailing empty-title group is built.
     */
    override fun getPollMemberList(currentPoll: Poll) {
        view.startLoading()
        val params = JSONObject()
        params.put("company_id", User.getInstance().companyCode)
        params.put("poll_id", currentPoll.TID)
        params.put("token", User.getInstance().token)
        params.put("phone_type", "")


        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        Fuel.post("https://api.poll-service.example/servlet/AMS_GetPollMemberList")
                .body(params.toString())
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            (view as PollCRUDView).loadMemberListComplete()
                        }
                        is Result.Success -> {
                            var isValidToken = false
                            try {
                                val json = JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {

                                if (view is Fragment)
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                val data = JSONObject(result.get()).get("poll_selected_list")
                                val listType = object : TypeToken<java.util.ArrayList<PollAttendee>>() {

                                }.type
                                val attendeeNameList = Gson().fromJson<java.util.ArrayList<PollAttendee>>(data.toString(), listType)
                                attendeeNameList.sortBy { it.M_SELECTED_POLL }
                                // The non-null assertion makes this throw on a presenter built
                                // with a null attendeeList.
                                attendeeList!!.clear()
                                // Trace with options (id "1", "Yes") and (id "2", "No") and
                                // attendees a→"2", b→"", c→"1": the groups become Yes:[c], No:[a],
                                // and then the trailing group "":[b].
                                for (option in currentPoll.optionList) {
                                    attendeeList.add(PollGroup(option.M_CHOICE_DESC))
                                    for (attendee in attendeeNameList) {
                                        if (attendee.M_SELECTED_POLL == option.M_CHOICE_ID)
                                            // Appends to the group added just above, which is
                                            // always the last element.
                                            attendeeList[attendeeList.size - 1].list.add(attendee)
                                    }
                                }

                                // The trailing empty-title group collects attendees whose
                                // selection is empty; an attendee with a non-empty selection that
                                // matches no option ends up in no group.
                                attendeeList.add(PollGroup(""))
                                for (attendee in attendeeNameList) {
                                    if (attendee.M_SELECTED_POLL == "")
                                        attendeeList[attendeeList.size - 1].list.add(attendee)
                                }


                                // Each group's members are re-sorted by m_AGNET_NAME, so the order
                                // within a group is by name.
                                attendeeList.forEach { it.list.sortBy { it.m_AGNET_NAME } }

                                (view as PollCRUDView).loadMemberListComplete()



                            }
                        }

                    }

                }
    }



    /**
     * Delegates straight to the view, which must be a PollCRUDView.
     */
    override fun fillInForm(aview: View) {
        (view as PollCRUDView).fillinPollInfo(aview)
    }

    /**
     * Replaces poll.optionList in place with the server's choices sorted by M_SEQ. Both success
     * and failure end with loadGroupComplete, the same callback that group loading uses.
     */
    override fun getPollOptionList(poll: Poll) {
        view.startLoading()
        val params = JSONObject()
        params.put("company_id", User.getInstance().companyCode)
        params.put("poll_id", poll.TID)
        params.put("token", User.getInstance().token)
        params.put("phone_type", "")



        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        Fuel.post("https://api.poll-service.example/servlet/AMS_GetPollOptions")
                .body(params.toString())
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            (view as PollCRUDView).loadGroupComplete()
                        }
                        is Result.Success -> {
                            var isValidToken = false
                            try {
                                val json = JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {

                                if (view is Fragment)
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                val data = JSONObject(result.get()).get("poll_choice_list")
                                val listType = object : TypeToken<java.util.ArrayList<PollOption>>() {

                                }.type
                                val optionList = Gson().fromJson<java.util.ArrayList<PollOption>>(data.toString(), listType)
                                optionList.sortBy { it.M_SEQ }
                                // Cleared and refilled rather than reassigned, so anything holding
                                // this same list object sees the new options.
                                poll.optionList.clear()
                                for (option in optionList) {
                                    poll.optionList.add(option)
                                }

                                (view as PollCRUDView).loadGroupComplete()



                            }
                        }

                    }

                }
    }




    /**
     * Loads the user's polls, splits them into PollFragment.pastPollList and currentPollList by
     * end date, then calls the generic loadComplete.
     */
    override fun getPollList() {
        view.startLoading()
        val params = JSONObject()
        params.put("company_id", User.getInstance().companyCode)
        params.put("agent_key", User.getInstance().username)
        params.put("token", User.getInstance().token)
        params.put("phone_type", "")



        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        Fuel.post("https://api.poll-service.example/servlet/AMS_GetPollList")
                .body(params.toString())
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            // Failure still calls loadComplete, so the view leaves its loading
                            // state with whatever the lists already held.
                            view.loadComplete()
                        }
                        is Result.Success -> {
                            var isValidToken = false
                            try {
                                val json = JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {

                                if (view is Fragment)
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                val data = JSONObject(result.get()).get("poll_list")
                                val listType = object : TypeToken<java.util.ArrayList<Poll>>() {

                                }.type
                                val pollList = Gson().fromJson<java.util.ArrayList<Poll>>(data.toString(), listType)
                                // Sorting by start date first leaves currentPollList in ascending
                                // start order; pastPollList is re-sorted below.
                                pollList.sortBy { it.m_POLL_START_DATE }
                                PollFragment.pastPollList.clear()
                                PollFragment.currentPollList.clear()
                                // Timestamp.toString yields "yyyy-mm-dd hh:mm:ss.f…", and the
                                // check below is a plain string comparison, which matches time
                                // order only while M_POLL_END_DATE uses the same field layout.
                                val currentDate = Timestamp(System.currentTimeMillis())
                                for (poll in pollList) {
                                    // An end string strictly below now goes to the past list; an
                                    // end at or after now counts as current.
                                    if (poll.M_POLL_END_DATE < currentDate.toString())
                                        PollFragment.pastPollList.add(poll)
                                    else
                                        PollFragment.currentPollList.add(poll)

                                }
                                // Past polls are listed with the most recently ended first.
                                PollFragment.pastPollList.sortByDescending { it.M_POLL_END_DATE }
                                view.loadComplete()



                            }
                        }

                    }

                }
    }

    /**
     * Sends the user's chosen answer for currentPoll as form parameters. On success it does not
     * notify the view directly; it reloads the options through getPollOptionList, whose
     * loadGroupComplete ends the loading state.
     */
    override fun SubmitPollToServer(currentPoll: Poll) {

        view.startLoading()
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        // Here Fuel encodes the pair list as form parameters instead of posting a JSON body.
        Fuel
                .post("https://api.poll-service.example/servlet/AMS_Submit_PollSelected", listOf("company_id" to User.getInstance().companyCode,
                        "m_agent_key" to User.getInstance().username,
                        "token" to User.getInstance().token,
                        "phone_type" to "",
                        "m_poll_id" to currentPoll.TID,
                        "m_poll_selected" to currentPoll.m_POLL_SELECTED
                ))
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            // Failure reports loadFailed rather than a completion call.
                            view.loadFailed()
                        }
                        is Result.Success -> {
                            var isValidToken = false
                            try {
                                val json = JSONObject(result.get())
                                        .get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {

                                if (view is Fragment)
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                    // The reload calls startLoading again before its own request.
                                    getPollOptionList(currentPoll)

                            }

                        }
                    }
                }
    }

    /**
     * Posts to the same group-selection endpoint as getPollGroupList but updates no list; it sends
     * one chat announcement to each returned group's TID. It starts no loading indicator and makes
     * no completion call.
     */
    override fun reBroadcastPoll(currentPoll: Poll) {
        val params = JSONObject()
        params.put("company_id", User.getInstance().companyCode)
        params.put("poll_id", currentPoll.TID)
        params.put("token", User.getInstance().token)
        params.put("phone_type", "")


        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        Fuel.post("https://api.poll-service.example/servlet/AMS_GetPollGroupSelectedList")
                .body(params.toString())
                .responseString { request, response, result ->

                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            var isValidToken = false
                            try {
                                val json = JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {

                                if (view is Fragment)
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                val data = JSONObject(result.get()).get("poll_group_selected_list")


                                val listType = object : TypeToken<java.util.ArrayList<Group>>() {

                                }.type
                                val groupList = Gson().fromJson<java.util.ArrayList<Group>>(data.toString(), listType)

                                // Announcements go out in reply order, one websocket send per
                                // group.
                                groupList.forEach { sendPollChatMessage(it.TID, currentPoll) }


                            }
                        }

                    }

                }
    }

    /**
     * Saves currentPoll according to type: "add" and "delete" are checked below, and any other
     * value takes the plain update path. The poll is posted as multipart form data, and on success
     * the current screen is closed.
     */
    override fun CRUDPollToServer(currentPoll: Poll, type: String) {
        view.startLoading()

        // Only group TIDs and choice descriptions are sent; option ids and M_SEQ values are not
        // part of the request.
        val groupArray = arrayOfNulls<String>(currentPoll.groupList.size)
        for (i in 0 until currentPoll.groupList.size) {
            groupArray[i] = currentPoll.groupList[i].TID
        }
        val choiceArray = arrayOfNulls<String>(currentPoll.optionList.size)
        for (i in 0 until currentPoll.optionList.size) {
            choiceArray[i] = currentPoll.optionList[i].M_CHOICE_DESC
        }
        // Each JSONArray is sent as its JSON text, for example ["g1","g2"] for two groups.
        var jsonChoiceArray = JSONArray(choiceArray)
        var jsonGroupArray = JSONArray(groupArray)


        val multipartData = listOf("company_id" to User.getInstance().companyCode,
                "type" to type,
                "token" to User.getInstance().token,
                "phone_type" to "",
                "m_poll_title" to currentPoll.M_POLL_TITLE,
                "m_poll_desc" to currentPoll.M_POLL_DESC,
                "m_poll_start_date" to currentPoll.m_POLL_START_DATE,
                "m_poll_end_date" to currentPoll.M_POLL_END_DATE,
                "m_hide_vote" to currentPoll.M_HIDE_VOTE,
                "m_multiple_choice" to currentPoll.M_MULTIPLE_CHOICE,
                "m_status" to currentPoll.M_STATUS,
                "poll_group_list" to jsonGroupArray,
                "poll_choice_list" to jsonChoiceArray,
                "m_poll_key" to currentPoll.TID,
                "m_hide_member_vote_status" to currentPoll.M_HIDE_MEMBER_VOTE_STATUS
        )

        // The boundary is built from the current millisecond time, in the form "===" + millis +
        // "===".
        val boundaryTitle = "===" + System.currentTimeMillis() + "==="

        // These headers are set on this request only and do not replace FuelManager's base
        // headers.
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=" + boundaryTitle,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")

        Fuel
                .upload("https://api.poll-service.example/servlet/AMS_PollHandler", method = Method.POST, parameters = multipartData)
                .header(headers)
                .responseString { request, response, result ->
                    when (result) {

                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success -> {
                            var isValidToken = false
                            try {
                                val json = JSONObject(result.get()).get("Invalid_Token")
                            } catch (e: Exception) {
                                isValidToken = true
                            }
                            if (!isValidToken) {

                                if (view is Fragment)
                                    User.showRequestLoginDialog(view.context!!)
                                else if (view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {

                                // Only a "Y" result updates TID and sends announcements; any other
                                // value still reaches loadComplete and closes the screen.
                                if (JSONObject(result.get()).get("poll_update_result").toString() == "Y") {
                                    // A missing poll_id key throws and is swallowed, so TID keeps
                                    // its old value; an empty poll_id also leaves it unchanged.
                                    try {
                                        if (JSONObject(result.get()).get("poll_id").toString() != "")
                                            currentPoll.TID = JSONObject(result.get()).get("poll_id").toString()
                                    } catch (e: Exception) {

                                    }

                                    // Only new polls are announced, and this runs after TID is
                                    // updated, so the message carries the id returned by the
                                    // server.
                                    if (type == "add")
                                        groupArray.forEach {
                                            // Every slot of groupArray was filled by the loop
                                            // above, so the non-null assertion holds.
                                            sendPollChatMessage(it!!, currentPoll)
                                        }
                                }
                                view.loadComplete()
                                // A delete finishes the host activity outright, a
                                // CreatePollActivity host returns RESULT_OK to its caller, and any
                                // other host pops the fragment back stack.
                                if (type == "delete") {
                                    activity!!.finish()
                                } else if (activity is CreatePollActivity) {
                                    val returnIntent = Intent()
                                    activity.setResult(Activity.RESULT_OK, returnIntent)
                                    activity.finish()
                                } else {
                                    activity!!.supportFragmentManager.popBackStack()
                                }
                            }
                        }

                    }


                }

    }

    /**
     * Builds a group chat message announcing the poll to msgTo and sends it as JSON text over the
     * shared websocket client without waiting for any reply.
     */
    fun sendPollChatMessage(msgTo: String, poll: Poll) {
        val thisMessage = JSONObject()
        thisMessage.put("M_PROC_TYPE", "message")
        thisMessage.put("M_PROFILE_PIC", User.getInstance().profileImageUrl)
        thisMessage.put("company_id", User.getInstance().companyCode)
        thisMessage.put("M_MESSAGE_FROM", User.getInstance().username)
        thisMessage.put("M_MESSAGE_TO", msgTo)
        thisMessage.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)
        val sb = StringBuilder("Hey! There is a New Poll! 喂！ 有新投票呀！\\n\\n")
                .append("Title 投票主題: ").append(poll.M_POLL_TITLE).append("\n")
                .append("Description 投票簡介: ").append(poll.M_POLL_DESC).append("\n")
                .append("Start Date 開始日期: ").append(poll.m_POLL_START_DATE.substring(0, 16)).append("\n")
                .append("End Date 完結日期: ").append(poll.M_POLL_END_DATE.substring(0, 16))


        thisMessage.put("M_MESSAGE_DTL", sb.toString())

        // "G", with M_GROUP_ID equal to the recipient, sends this as a group message to msgTo.
        thisMessage.put("M_GROUP_DIRECT_FLAG", "G")
        thisMessage.put("M_GROUP_ID", msgTo)
        thisMessage.put("M_FILE_FLAG", "N")



        thisMessage.put("M_FILE_TYPE", "V")
        thisMessage.put("M_FILE_URL", "")


        thisMessage.put("M_SENT_TIME", "")
        thisMessage.put("M_FILE ", "")
        thisMessage.put("token", User.getInstance().token)
        // Ties the chat message to the poll through the poll's TID.
        thisMessage.put("M_TYPE_TID", poll.TID)


        // A null client (through the assertion) or a failed send is caught and ignored, so the
        // caller never learns that the announcement was not delivered.
        try {
            AgencyWebSocketService.mWebSocketClient!!.send(thisMessage.toString())
        } catch (e: Exception) {

        }
    }
}
