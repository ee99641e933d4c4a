/*
 * Loads, creates, updates and deletes events and their attendance through POST requests to servlet
 * endpoints, and announces events to chat groups over a websocket. Every response callback first
 * looks for an "Invalid_Token" key: if it is present, a login dialog is shown; if not, the body is
 * parsed with org.json and Gson. Parsed lists go into shared static lists on EventFragment and
 * AddEventFragment, or into the attendee list given to the constructor, and then the view is told
 * to refresh. CRUDEventToServer uploads a multipart form, then calls sendEventChatMessage for new
 * events, and finally finishes or pops the hosting screen. Most requests first overwrite the
 * global FuelManager base headers.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.CreateEventActivity
import com.elvovik.manage.agency.fragment.AddEventFragment
import com.elvovik.manage.agency.fragment.EventFragment
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.EventCRUDView
import com.elvovik.manage.agency.interfaces.EventPresenter
import com.elvovik.manage.agency.model.Attendee
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

import java.io.File
import java.io.FileOutputStream
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator

import org.json.JSONArray
import org.json.JSONObject

/**
 * view receives the loading callbacks, and is cast to EventCRUDView by the member, group and form
 * methods, so it must implement that interface for those calls. attendeeList must be non-null
 * before getEventMemberList is called, and activity must be non-null before CRUDEventToServer gets
 * a success response.
 */
class EventPresenterImpl(val view: BaseView, val attendeeList: ArrayList<Attendee>?, val activity: AppCompatActivity?) : EventPresenter{

    /**
     * The cast throws ClassCastException when the view is only a BaseView.
     */
    override fun fillInForm(aview:View) {
        (view as EventCRUDView).fillinEventInfo(aview)
    }

    /**
     * Fetches the groups linked to the event and sends one chat announcement per group. It also
     * empties AddEventFragment.selectedGroupList and never refills it, unlike getEventGroupList.
     */
    override fun rebroadcastEvent(currentEvent: Event) {
        var groupListParam: JSONObject = JSONObject()
        groupListParam.put("company_id", User.getInstance().companyCode)
        groupListParam.put("event_id", currentEvent.TID)
        groupListParam.put("token", User.getInstance().token)
        groupListParam.put("phone_type", "")

        // baseHeaders belongs to the FuelManager singleton, so this header also applies to every
        // later request made through Fuel until something replaces it.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // The body is the text of the JSON object, sent as-is under the form-urlencoded header.
        Fuel.post("https://api.example/servlet/AMS_GetEventGroupSelectedList").body(groupListParam.toString()).responseString { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                }
                is Result.Success -> {

                    var json_object: JSONObject? = null
                    var is_success: Boolean = true
                    // a response carrying "Invalid_Token" means the session has expired
                    try {
                        json_object = JSONObject(result.get())


                        // JSONObject.get throws when the key is absent, so the value is never used
                        // and only the key's presence matters. A body that cannot be parsed also
                        // falls into the catch and counts as success, which makes the parse
                        // further down throw inside this callback.
                        var token = json_object.get("Invalid_Token")


                        is_success = false


                    } catch (ex: Exception) {
                        is_success = true
                    }

                    if (is_success == false) {



                        // The login dialog needs a Context. A fragment supplies its own, and
                        // context!! throws if the fragment is detached. An activity is passed
                        // directly. Any other view type gets no dialog.
                        if (view is Fragment) {
                            val context = view.context!!
                            User.showRequestLoginDialog(context)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {

                        // The body is parsed a second time. get throws if
                        // "event_group_selected_list" is missing.
                        val groupList = JSONObject(result.get()).get("event_group_selected_list")

                        val gson = Gson()
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds Group objects instead of generic maps.
                        val listType = object : TypeToken<ArrayList<Group>>() {}.type
                        val groups = gson.fromJson<ArrayList<Group>>(groupList.toString(), listType)

                        AddEventFragment.selectedGroupList.clear()
                        for (group in groups) {
                            // The group's TID is both the recipient and the group id of the
                            // message.
                            sendEventChatMessage(group.TID,currentEvent)
                        }

                    }

                }

            }
        }
    }


    /**
     * Calls startLoading, fetches the agent's events, then splits them into the static past and
     * current lists on EventFragment before calling loadComplete.
     */
    override fun getEventList() {
        view.startLoading()
        var groupListParam: JSONObject = JSONObject()
        groupListParam.put("company_id", User.getInstance().companyCode)
        groupListParam.put("agent_key", User.getInstance().username)
        groupListParam.put("token", User.getInstance().token)
        groupListParam.put("phone_type", "")

        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://api.example/servlet/AMS_GetEventList").body(groupListParam.toString()).responseString { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> {

                    var json_object: JSONObject? = null
                    var is_success: Boolean = true
                    try {
                        json_object = JSONObject(result.get())


                        var token = json_object.get("Invalid_Token")


                        is_success = false


                    } catch (ex: Exception) {
                        is_success = true
                    }

                    if (is_success == false) {



                        if (view is Fragment) {
                            val context = view.context!!
                            User.showRequestLoginDialog(context)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {


                        val eventList = JSONObject(result.get()).get("event_list")

                        val gson = Gson()
                        val listType = object : TypeToken<ArrayList<Event>>() {}.type
                        val events = gson.fromJson<ArrayList<Event>>(eventList.toString(), listType)


                        // Dates are sorted as strings, so this is time order only when every start
                        // date has the same fixed layout, with the year first.
                        events.sortBy { it.m_EVENT_START_DATE }

                        EventFragment.pastEventList.clear()
                        EventFragment.currentEventList.clear()
                        for(event in events){
                            var timestamp = Timestamp(System.currentTimeMillis())
                            // The comparison is character by character against Timestamp text,
                            // which looks like yyyy-mm-dd hh:mm:ss.fffffffff. For example, on the
                            // same day an end of "…10:00:00" against now "…12:30:00.5" differs
                            // first at '0' < '2', so the result is negative and the event goes to
                            // the past list. An end equal to now counts as current.
                            if(event.m_EVENT_END_DATE.compareTo(timestamp.toString())<0){
                                EventFragment.pastEventList.add(event)
                            }else{
                                EventFragment.currentEventList.add(event)
                            }
                        }

                        // Past events are reordered so the one that ended most recently comes
                        // first. Current events keep the start-date order from the earlier sort.
                        EventFragment.pastEventList.sortByDescending { it.m_EVENT_END_DATE }

                        view.loadComplete()
                    }

                }

            }
        }
    }

    /**
     * Replaces the contents of the constructor's attendee list in place, so any holder of that
     * same list sees the new members. It then signals loadMemberListComplete. This is called in
     * the failure branch too, to end the loading state.
     */
    override fun getEventMemberList(eventId: String) {
        view.startLoading()
        var groupListParam: JSONObject = JSONObject()
        groupListParam.put("company_id", User.getInstance().companyCode)
        groupListParam.put("event_id", eventId)
        groupListParam.put("token", User.getInstance().token)
        groupListParam.put("phone_type", "")

        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://api.example/servlet/AMS_GetEventMemberList").body(groupListParam.toString()).responseString { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    (view as EventCRUDView).loadMemberListComplete()
                }
                is Result.Success -> {

                    var json_object: JSONObject? = null
                    var is_success: Boolean = true
                    try {
                        json_object = JSONObject(result.get())


                        var token = json_object.get("Invalid_Token")


                        is_success = false


                    } catch (ex: Exception) {
                        is_success = true
                    }

                    if (is_success == false) {



                        if (view is Fragment) {
                            val context = view.context!!
                            User.showRequestLoginDialog(context)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {


                        val memberList = JSONObject(result.get()).get("event_selected_list")

                        val gson = Gson()
                        val listType = object : TypeToken<ArrayList<Attendee>>() {}.type
                        val members = gson.fromJson<ArrayList<Attendee>>(memberList.toString(), listType)

                        attendeeList!!.clear()
                        // Sorting happens on the parsed copy before it is moved into attendeeList,
                        // so the shared list only ever receives already ordered members.
                        members.sortWith(CompareObjects)
                        for (member in members) {
                            attendeeList!!.add(member)

                        }

                        (view as EventCRUDView).loadMemberListComplete()

                    }

                }

            }
        }
    }

    /**
     * Because the Comparator is the companion object, the class name CompareObjects can be passed
     * directly to sortWith.
     */
    class CompareObjects {
        // attendees with the same join status are ordered by name; an empty status sorts last
        companion object : Comparator<Attendee> {


            /**
             * Traced cases: statuses "N" and "Y" give -1, so "N" comes first. With a status ""
             * against "Y", the second branch fails and the third returns 1, so the empty status
             * goes after. With "Y" against "", the else branch returns -1. With equal statuses,
             * the names decide, and a tie in name returns 1.
             */
            override fun compare(a: Attendee, b: Attendee): Int = when {
                a.m_JOIN_STATUS == b.m_JOIN_STATUS -> if (a.m_AGNET_NAME.compareTo(b.m_AGNET_NAME)<0) -1 else 1
                a.m_JOIN_STATUS != "" && b.m_JOIN_STATUS != "" -> if (a.m_JOIN_STATUS.compareTo(b.m_JOIN_STATUS)<0) -1 else 1
                a.m_JOIN_STATUS == "" -> 1
                else -> -1
            }
        }
    }


    /**
     * Rebuilds AddEventFragment.selectedGroupList from the event's groups for the edit form. It
     * reuses loadMemberListComplete as its completion signal and does not call startLoading.
     */
    override fun getEventGroupList(eventId: String) {

        var groupListParam: JSONObject = JSONObject()
        groupListParam.put("company_id", User.getInstance().companyCode)
        groupListParam.put("event_id", eventId)
        groupListParam.put("token", User.getInstance().token)
        groupListParam.put("phone_type", "")

        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://api.example/servlet/AMS_GetEventGroupSelectedList").body(groupListParam.toString()).responseString { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                }
                is Result.Success -> {

                    var json_object: JSONObject? = null
                    var is_success: Boolean = true
                    try {
                        json_object = JSONObject(result.get())


                        var token = json_object.get("Invalid_Token")


                        is_success = false


                    } catch (ex: Exception) {
                        is_success = true
                    }

                    if (is_success == false) {



                        if (view is Fragment) {
                            val context = view.context!!
                            User.showRequestLoginDialog(context)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {

                        val groupList = JSONObject(result.get()).get("event_group_selected_list")

                        val gson = Gson()
                        val listType = object : TypeToken<ArrayList<Group>>() {}.type
                        val groups = gson.fromJson<ArrayList<Group>>(groupList.toString(), listType)

                        AddEventFragment.selectedGroupList.clear()
                        for (group in groups) {
                            // select the user's own group instance that has the same title
                            for(_group in User.getInstance().groupList){
                                // Groups are matched by title, so the selection holds the same
                                // objects as User.groupList rather than the deserialized copies. A
                                // server group whose title is not in the user's list is dropped.
                                // The break stops at the first user group with that title.
                                if(group.m_GROUP_TITLE == _group.m_GROUP_TITLE){
                                    AddEventFragment.selectedGroupList.add(_group)
                                    break
                                }

                            }
                        }

                        (view as EventCRUDView).loadMemberListComplete()
                    }

                }

            }
        }
    }


    /**
     * type is compared with "add" and "delete". Any other value is treated as an update that
     * returns to the previous fragment or screen. imageInByte may be empty, in which case no
     * poster is attached.
     */
    override fun CRUDEventToServer(currentEvent: Event, type: String, imageInByte: ByteArray) {
        view.startLoading()
        // A null directory puts the file in the system default temporary directory. The file is
        // created and written even when there are no bytes.
        var file = File.createTempFile("upload", ".png", null)


        val os = FileOutputStream(file)
        os.write(imageInByte)

        var dataParts: ArrayList<DataPart> = ArrayList()



        if (imageInByte.size > 0) {
            dataParts.add(FileDataPart(file, name = "file"))
            // The poster flag is set only when an image is attached. Otherwise the event's
            // existing flag is sent unchanged.
            currentEvent.m_POSTER_FLAG = "Y"
        }

        // The stream is closed before the upload at the end of this method, so the whole image is
        // on disk when the file part is read.
        os.close()

        var listGroup = ArrayList<String>()
        for (group in currentEvent.groupList) {
            listGroup.add(group.TID)
        }


        // Only group TIDs are sent. They are packed into one JSON array value under
        // event_group_list. listGroup is reused later as the list of chat recipients.
        val groupJSONArray = JSONArray(listGroup.toTypedArray())


        var paraList = listOf("company_id" to User.getInstance().companyCode,
            "type" to type,
            "token" to User.getInstance().token,
            "phone_type" to "",
            "m_event_title" to currentEvent.m_EVENT_TITLE,
            "m_event_desc" to currentEvent.M_EVENT_DESC,
            "m_event_start_date" to currentEvent.m_EVENT_START_DATE,
            "m_event_end_date" to currentEvent.m_EVENT_END_DATE,
            "m_event_location" to currentEvent.M_EVENT_LOCATION,
            "m_geo_location_lat" to currentEvent.m_GEO_LOCATION_LAT,
            "m_geo_location_long" to currentEvent.m_GEO_LOCATION_LONG,
            "m_allow_check_in" to currentEvent.M_ALLOW_CHECK_IN,
            "m_show_attendance" to currentEvent.M_SHOW_ATTENDANCE,
            "m_status" to currentEvent.M_STATUS,
            "m_location_flag" to currentEvent.m_LOCATION_FLAG,
            "m_location_distance" to currentEvent.m_LOCATION_DISTANCE,
            "event_group_list" to groupJSONArray,
            "m_event_key" to currentEvent.TID,
            "m_poster_flag" to currentEvent.m_POSTER_FLAG,
            "m_wifi_flag" to currentEvent.m_WIFI_FLAG,
            "m_wifi_name" to currentEvent.m_WIFI_NAME)

        // These headers go only on this request through .header. They are separate from the
        // FuelManager base headers set by the other methods.
        val boundary = "===" + System.currentTimeMillis() + "==="

        val headers = mapOf(
            "Content-Type" to "multipart/form-data; boundary=$boundary",
            "Accept-Charset" to "UTF-8",
            "Connection" to "Keep-Alive",
            "Cache-Control" to "no-cache"
        )


        Fuel.upload("https://api.example/servlet/AMS_EventHandler", Method.POST, paraList)

            .add(*dataParts.toTypedArray())
            .header(headers)
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        User.showRequestFailed(view)
                        view.loadFailed()
                    }
                    is Result.Success -> {
                        var json_object: JSONObject? = null
                        var is_success: Boolean = true
                        try {
                            json_object = JSONObject(result.get())


                            var token = json_object!!.get("Invalid_Token")


                            is_success = false


                        } catch (ex: Exception) {
                            is_success = true
                        }

                        if (is_success == false) {



                            if (view is Fragment) {
                                val context = view.context!!
                                User.showRequestLoginDialog(context)
                            } else if (view is AppCompatActivity) {
                                User.showRequestLoginDialog(view)
                            }
                        } else {

                            // Poster URL and TID are updated and chat messages sent only when
                            // event_update_result is "Y". The loadComplete and navigation below
                            // happen whatever that result is.
                            if (JSONObject(result.value)!!.get("event_update_result").toString() == "Y") {
                                if (JSONObject(result.value)!!.get("event_file_poster").toString() != "") {
                                    currentEvent.M_POSTER_URL =
                                            JSONObject(result.value)!!.get("event_file_poster").toString()
                                }

                                try {
                                    // The try covers responses without event_id, where get throws
                                    // and the current TID is kept.
                                    if (JSONObject(result.value)!!.get("event_id").toString() != "") {
                                        currentEvent.TID = JSONObject(result.value)!!.get("event_id").toString()
                                    }
                                } catch (ex: Exception) {

                                }

                                // This runs after the TID update, so the announcement for a newly
                                // added event carries the id returned by the server in M_TYPE_TID.
                                if (type == "add") {
                                    for (group in listGroup) {
                                        sendEventChatMessage(group, currentEvent)

                                    }
                                }

                            }

                            view.loadComplete()


                            // A delete finishes the activity. CreateEventActivity finishes with
                            // RESULT_OK so that its caller can react. Any other host pops the
                            // fragment back stack. All three paths dereference activity with !!.
                            if (type == "delete") {
                                activity!!.finish()
                            } else if (activity is CreateEventActivity) {
                                val intent = Intent()
                                activity!!.setResult(RESULT_OK, intent)
                                activity!!.finish()

                            } else {
                                activity!!.supportFragmentManager.popBackStack()
                            }


                        }


                    }
                }
            }
    }

    /**
     * Builds a group chat message describing the event and sends it as JSON text over the shared
     * websocket client. Nothing is returned, and any send failure is swallowed.
     */
    fun sendEventChatMessage(msgTo:String, event: Event) {


        var messageInput: JSONObject = JSONObject()
        messageInput.put("M_PROC_TYPE", "message")
        messageInput.put("M_PROFILE_PIC", User.getInstance().profileImageUrl)
        messageInput.put("company_id", User.getInstance().companyCode)
        messageInput.put("M_MESSAGE_FROM", User.getInstance().username)
        messageInput.put("M_MESSAGE_TO", msgTo)
        messageInput.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)


        // substring(0, 16) keeps "yyyy-MM-dd HH:mm" from a longer date such as one ending in
        // ":ss". Dates shorter than 16 characters throw here, before the try. The first line break
        // is written as the two characters backslash and n, while the later ones are real newline
        // characters.
        var message_dtl =
            "Hey! There is a New Event! 喂！ 有新活動呀！\\n\\nTitle 活動主題: ${event.m_EVENT_TITLE}\n" +
                    "Description 活動簡介: ${event.M_EVENT_DESC}\n" +
                    "Start Date 開始日期: ${event.m_EVENT_START_DATE.substring(0, 16)}\n" +
                    "End Date 完結日期: ${event.m_EVENT_END_DATE.substring(0, 16)}"


        messageInput.put("M_MESSAGE_DTL", message_dtl)
        messageInput.put("M_GROUP_DIRECT_FLAG", "G")
        messageInput.put("M_GROUP_ID", msgTo)
        messageInput.put("M_FILE_TYPE", "E")
        messageInput.put("M_FILE_URL", event.M_POSTER_URL)
        // Any non-empty m_POSTER_FLAG produces "Y", not just the "Y" set when an image is
        // uploaded.
        if (event.m_POSTER_FLAG != "") {
            messageInput.put("M_FILE_FLAG", "Y")

        } else {
            messageInput.put("M_FILE_FLAG", "N")
        }
        messageInput.put("M_SENT_TIME", "")
        messageInput.put("M_FILE ", "")
        messageInput.put("token", User.getInstance().token)
        messageInput.put("M_TYPE_TID", event.TID)

        try{
            // The !! throws when there is no client, and the catch turns that into a silently
            // dropped message.
            AgencyWebSocketService.mWebSocketClient!!.send(messageInput.toString())
        }
        catch(e:Exception){

        }
    }

    /**
     * Submits the user's attendance and check-in for the event, stamped with the device's current
     * time. A success response only ends loading, and reads nothing but the token check.
     */
    override fun SubmitEventToServer(currentEvent: Event) {

        view.startLoading()
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // The pattern uses the default time zone. A clock reading of 14:05:09 formats as the date
        // followed by " 14:05:09", with no milliseconds.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val cal = Calendar.getInstance()

        var paraList = listOf(
            "company_id" to User.getInstance().companyCode,
            "m_agent" to User.getInstance().username,
            "token" to User.getInstance().token,
            "phone_type" to "",
            "m_event_id" to currentEvent.TID,
            "m_attendance" to currentEvent.m_ATTENDANCE,
            "m_check_in" to currentEvent.m_CHECK_IN,
            "m_check_in_time" to dateFormat.format(cal.time)
        )

        // Passing paraList to post sends the pairs as form parameters under the urlencoded base
        // header set above, rather than as a raw body.
        Fuel.post("https://api.example/servlet/AMS_Submit_EventSelected", paraList)
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        User.showRequestFailed(view)
                        view.loadFailed()
                    }
                    is Result.Success -> {



                        var json_object: JSONObject? = null
                        var is_success: Boolean = true
                        try {
                            json_object = JSONObject(result.get())


                            var token = json_object.get("Invalid_Token")


                            is_success = false


                        } catch (ex: Exception) {
                            is_success = true
                        }

                        if (is_success == false) {



                            if (view is Fragment) {
                                val context = view.context!!
                                User.showRequestLoginDialog(context)
                            } else if (view is AppCompatActivity) {
                                User.showRequestLoginDialog(view)
                            }
                        } else {

                            view.loadComplete()

                        }


                    }
                }
            }

    }

}
