/*
 * Loads chat, group, admin and pending-item data for the signed-in user from HTTP endpoints,
 * parses the replies with org.json and Gson, and writes the results into caller-owned lists or
 * into the User singleton before notifying the view. Every HTTP callback first checks the reply
 * for an "Invalid_Token" key and, if it is there, shows a login dialog instead of using the data.
 * Chat messages go out over the shared websocket client rather than HTTP. The three submit calls
 * replace the shared FuelManager base headers with a form content type before posting. Admin flags
 * on groups depend on both getAdminGroupList and getGroupList, and either one can finish last.
 */
package com.elvovik.manage.agency.impl

import android.content.SharedPreferences
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.ChatroomPresenter
import com.elvovik.manage.agency.interfaces.ChatroomView
import com.elvovik.manage.agency.model.Chat
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.PollOption
import com.elvovik.manage.agency.model.Task
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * The view receives every completion callback. chatList, pendingItems and choiceList belong to the
 * caller and are cleared and refilled in place, so any adapter holding the same references sees
 * the new contents. prefs supplies the last-read sequence per chat and receives the unread totals.
 */
class ChatroomPresenterImpl(val view: ChatroomView, val chatList: ArrayList<Chat>, val pendingItems: ArrayList<Any>, val choiceList: ArrayList<PollOption>, val prefs: SharedPreferences) : ChatroomPresenter {

    /**
     * 發起 API呼叫 (取得管理員群名列表)
     */
    override fun getAdminGroupList() {
        // Only company, user name and token come from User; the other fields are sent as the fixed
        // filter values written here.
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type", "")
        json.put("year", "2018")
        json.put("month", "1")
        json.put("prod_type", "AFYP")
        json.put("group_type", "A")
        json.put("yearly_monthly_type", "M")
        val body = json.toString()
        // API網址 +篩選搜尋資訊
        val httpAsync = Fuel.post("https://api.agency.example/servlet/AMS_GetMainPageDisplay")
                .body(body)
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // 沒過濾成功
                        User.showRequestFailed(view)
                    }
                    else if (result is Result.Success){
                        // 取得回傳資訊
                        val data = result.get()
                        // JSONObject.get throws when the key is absent, so isTokenValid becomes
                        // false only when the reply parses and contains "Invalid_Token", whatever
                        // its value. A reply that is not JSON leaves it true.
                        var isTokenValid = true
                        // 篩選 Invalid_Token (JSON Parsing)
                        // 若Token無效，顯示請求登入
                        var mainObj = JSONObject()
                        var tokenObj: Any
                        try {
                            mainObj = JSONObject(data)
                            tokenObj = mainObj.get("Invalid_Token")
                            isTokenValid = false
                        }
                        catch (e: Exception) {
                        }
                        if (!isTokenValid) {
                            try {
                                // The dialog needs a Context. A Fragment view supplies it through
                                // context!!, and an Activity view is one itself. A view of any
                                // other type gets no dialog, and any exception here, such as a
                                // null fragment context, is swallowed.
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity){
                                    User.showRequestLoginDialog(view)
                                }

                            }
                            catch (e : Exception) {
                            }
                        }
                        else {
                            // > Group (更新 User.adminGroupIdList)
                            val jArray = try {
                                // A missing key or a value that is not an array shows the failure
                                // message and returns from the callback, leaving adminGroupIdList
                                // untouched.
                                JSONArray(mainObj.get("group_admin_list").toString())
                            }
                            catch (e: Exception) {
                                User.showRequestFailed(view)
                                return@responseString
                            }
                            // The list is cleared before refilling so ids the server no longer
                            // returns drop out. Each element must be an object with M_GROUP_KEY;
                            // otherwise the JSONException is not caught inside this callback.
                            User.getInstance().adminGroupIdList.clear()
                            for (idx in 0 until jArray.length()){
                                val adminData = JSONObject(jArray.get(idx).toString())
                                User.getInstance().adminGroupIdList.add(adminData.get("M_GROUP_KEY").toString())
                            }
                            // Groups already loaded by getGroupList are re-flagged here, so the
                            // flags match the new admin ids even when this reply arrives after the
                            // group list.
                            for (groupData in User.getInstance().groupList) {
                                if (User.getInstance().adminGroupIdList.contains(groupData.TID)) {
                                    groupData.m_IS_ADMIN = "Y"
                                }
                                else {
                                    groupData.m_IS_ADMIN = "N"
                                }
                            }
                        }
                    }
                }
    }


    /**
     * 發起 API呼叫 (讀取聊天室列表)
     */
    override fun getChatroomList() {
        // Minimal body with only the identity fields and the token.
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("login_name", User.getInstance().username)
        json.put("token", User.getInstance().token)
        val body = json.toString()
        // API網址 +篩選搜尋資訊
        val httpAsync = Fuel.post("https://api.agency.example/servlet/AMS_GetChatGroupList")
                .body(body)
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // 沒過濾成功
                        User.showRequestFailed(view)
                        // The failure path also ends with loadComplete, so the view leaves its
                        // loading state on an HTTP error as well as on success.
                        view.loadComplete()
                    }
                    else if (result is Result.Success){
                        // This outer try covers JSON parsing, Gson deserialisation and the
                        // preference writes. Any exception there shows the failure message and
                        // still calls loadComplete.
                        try {
                            // 取得回傳資訊
                            val data = result.get()
                            var isTokenValid = true
                            // 篩選 Invalid_Token (JSON Parsing)
                            // 若Token無效，顯示請求登入
                            try {
                                val mainObj = JSONObject(data)
                                val tokenObj = mainObj.get("Invalid_Token")
                                isTokenValid = false
                            }
                            catch (e: Exception) {
                            }
                            if (!isTokenValid) {

                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity){
                                    User.showRequestLoginDialog(view)
                                }
                            }
                            else {
                                println("result = $result")
                                // > Chat Title List
                                var mainObj = JSONObject(data)
                                // chat_title_list is turned back into text and read by Gson. The
                                // TypeToken carries the ArrayList<Chat> element type that generic
                                // erasure would otherwise lose.
                                val chatListObj = mainObj.get("chat_title_list")
                                val listType = object : TypeToken<ArrayList<Chat>>() {}.type
                                val tempList = Gson().fromJson<ArrayList<Chat>>(chatListObj.toString(), listType)
                                var totalUnreadSum = 0
                                // (Check Message Read)
                                for (chatData in tempList) {
                                    // The key "<username>-<MESSAGE_TO>" holds the last sequence
                                    // the user has read in that chat, and it defaults to 0. For
                                    // example, a chat at sequence 42 with 40 stored adds 2, while
                                    // a chat never opened adds its whole sequence. A stored value
                                    // above the sequence subtracts.
                                    totalUnreadSum += (chatData.m_MESSAGE_GROUP_SEQ - prefs.getLong("${User.getInstance().username}-${chatData.MESSAGE_TO}", 0)).toInt()
                                }
                                // The total is stored under a plain key and under a key scoped by
                                // company and user. apply() writes asynchronously, so a read right
                                // afterwards in another process may still see the old value.
                                prefs.edit().putInt("total_unread_count", totalUnreadSum).apply()
                                println("${User.getInstance().companyCode}_${User.getInstance().username}_total_unread_count = $totalUnreadSum")
                                prefs.edit().putInt("${User.getInstance().companyCode}_${User.getInstance().username}_total_unread_count", totalUnreadSum).apply()
                                // 依 node「最後對話時間」排序
                                tempList.sortWith(compareByDescending { it.SENT_TIME })
                                // chatList is a val shared with the caller, so it is refilled in
                                // place rather than replaced.
                                chatList.clear()
                                for (chat in tempList) {
                                    chatList.add(chat)
                                }
                                view.loadComplete()
                            }
                        }
                        catch (e: Exception) {
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                    }
                }
    }

    /**
     * 發起 API呼叫 (發送聊天訊息)
     * Websocket存活期間使用
     */
    override fun sendChatMessage(text: String, msgTo: String, fileUrl: String, fileType: String, isGroupChat: Boolean) {
        // The websocket payload mirrors the server's message record, and M_PROC_TYPE tells the
        // server this frame is a chat message.
        val json = JSONObject()
        json.put("M_PROC_TYPE", "message")
        json.put("company_id", User.getInstance().companyCode)
        json.put("M_MESSAGE_FROM", User.getInstance().username)
        json.put("M_MESSAGE_TO", msgTo)
        json.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)
        json.put("M_MESSAGE_DTL", text)
        // In a group chat msgTo is the group id and is sent as both target and M_GROUP_ID. A
        // direct message sends "D" with an empty group id.
        if (isGroupChat) {
            json.put("M_GROUP_DIRECT_FLAG", "G")
            json.put("M_GROUP_ID", msgTo)
        }
        else {
            json.put("M_GROUP_DIRECT_FLAG", "D")
            json.put("M_GROUP_ID", "")
        }
        // The file flag comes only from whether fileUrl is empty: "" gives N, and any other value,
        // even whitespace, gives Y. fileType is sent unchanged either way.
        if (fileUrl == "") {
            json.put("M_FILE_FLAG", "N") // Enum = [Y, N]
        }
        else {
            json.put("M_FILE_FLAG", "Y")
        }
        json.put("M_FILE_TYPE", fileType)
        json.put("M_FILE_URL", fileUrl)
        json.put("M_SENT_TIME", "")
        json.put("M_FILE ", "")
        json.put("M_PROFILE_PIC", User.getInstance().profileImageUrl)
        json.put("token", User.getInstance().token)
        // mWebSocketClient is a static field shared through AgencyWebSocketService. If it is null,
        // the !! throws and the catch shows the failure message.
        try {
            AgencyWebSocketService.mWebSocketClient!!.send(json.toString())
        }
        catch (e: Exception) {
            User.showRequestFailed(view)
        }
        // loadComplete runs right after the send call returns, on success or failure, and does not
        // wait for any server acknowledgement.
        view.loadComplete()
    }


    /**
     * 發起 API呼叫 (取得待處理清單)
     */
    override fun getPendingList() {
        // Same identity body as the chat list; the reply carries both the poll choices and the
        // alert list.
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        val body = json.toString()
        // API網址 +篩選搜尋資訊
        val httpAsync = Fuel.post("https://api.agency.example/servlet/AMS_GetMyAlertItems")
                .body(body)
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // 沒過濾成功
                        User.showRequestFailed(view)
                        view.loadPendingComplete()
                    }
                    else if (result is Result.Success){
                        // 取得回傳資訊
                        val data = result.get()
                        // This try covers every parse step of the success path, so a malformed
                        // reply still ends with loadPendingComplete.
                        try {
                            var isTokenValid = true
                            // 篩選 Invalid_Token (JSON Parsing)
                            // 若Token無效，顯示請求登入
                            try {
                                val mainObj = JSONObject(data)
                                val tokenObj = mainObj.get("Invalid_Token")
                                isTokenValid = false
                            }
                            catch (e: Exception) {
                            }
                            if (!isTokenValid) {
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity){
                                    User.showRequestLoginDialog(view)
                                }
                            }
                            else {
                                // > New Item
                                pendingItems.clear()
                                // > Choice List
                                choiceList.clear()
                                var mainObj = JSONObject(data)
                                // poll_choice_list is read into a temporary list and copied into
                                // the caller's choiceList, keeping that reference stable.
                                val choiceListObj = mainObj.get("poll_choice_list")
                                val listType = object : TypeToken<ArrayList<PollOption>>() {}.type
                                val tempChoiceList = Gson().fromJson<ArrayList<PollOption>>(choiceListObj.toString(), listType)
                                for (choiceData in tempChoiceList) {
                                    choiceList.add(choiceData)
                                }
                                tempChoiceList.clear()
                                // > Alert List
                                val jArray = JSONArray(mainObj.get("alert_list").toString())
                                // The range is inclusive, so an empty array gives 0..-1, and the
                                // loop body never runs.
                                for (idx in 0..(jArray.length() - 1)){
                                    val record = JSONObject(jArray.get(idx).toString())
                                    // 篩選不同的alertType
                                    when (record.get("M_ALERT_TYPE")) {
                                        "POLL" -> {
                                            // Each record is deserialised whole from its original
                                            // JSON text into the class matching its type.
                                            val listType = object : TypeToken<Poll>() {}.type
                                            val temp =  Gson().fromJson<Poll>(jArray.get(idx).toString(), listType)
                                            pendingItems.add(temp)

                                        }
                                        "EVENT" -> {
                                            val listType = object : TypeToken<Event>() {}.type
                                            val temp =  Gson().fromJson<Event>(jArray.get(idx).toString(), listType)
                                            pendingItems.add(temp)

                                        }
                                        "TASK" -> {
                                            val listType = object : TypeToken<Task>() {}.type
                                            val temp =  Gson().fromJson<Task>(jArray.get(idx).toString(), listType)
                                            pendingItems.add(temp)
                                        }
                                        else -> {}
                                    }
                                }

                            }
                            // Reached after both the invalid-token branch and a completed parse,
                            // so the view is notified in either case.
                            view.loadPendingComplete()
                        }
                        catch (e: Exception) {
                            User.showRequestFailed(view)
                            view.loadPendingComplete()
                        }

                    }
                }
    }

    /**
     * 發起 API呼叫 (回報參與活動)
     */
    override fun SubmitEventToServer(currentEvent: Event) {
        // API網址 +篩選搜尋資訊
        view.startLoading()
        // 修正「json參數」頭
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // The assignment just above replaces FuelManager's shared base headers, so this request
        // and every later request from that instance carry the form content type. The check-in
        // time is the device's current time in its default zone, formatted to the
        // nineteen-character pattern below.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val cal = Calendar.getInstance()
        // Fuel sends this parameter list as a form-encoded POST body. m_attendance and m_check_in
        // are taken as they stand on the event object passed in.
        val httpAsync = Fuel.post("https://api.agency.example/servlet/AMS_Submit_EventSelected",
                        listOf(
                            "company_id" to User.getInstance().companyCode,
                            "m_agent" to User.getInstance().username,
                            "token" to User.getInstance().token,
                            "phone_type" to "",
                            "m_event_id" to currentEvent.TID,
                            "m_attendance" to currentEvent.m_ATTENDANCE,
                            "m_check_in" to currentEvent.m_CHECK_IN,
                            "m_check_in_time" to df.format(cal.time)
                        )
                )
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // 沒過濾成功
                        User.showRequestFailed(view)
                        // loadFailed ends the loading state begun by startLoading, alongside the
                        // failure message.
                        view.loadFailed()
                    }
                    else if (result is Result.Success) {
                        // 取得回傳資訊
                        val data = result.get()
                        var isTokenValid = true
                        // 篩選 Invalid_Token (JSON Parsing)
                        // 若Token無效，顯示請求登入
                        try {
                            val mainObj = JSONObject(data)
                            val tokenObj = mainObj.get("Invalid_Token")
                            isTokenValid = false
                        }
                        catch (e: Exception) {
                        }
                        if (!isTokenValid) {
                            if (view is Fragment) {
                                User.showRequestLoginDialog(view.context!!)
                            } else if (view is AppCompatActivity){
                                User.showRequestLoginDialog(view)
                            }
                        }
                        else {
                            // Success is decided only by the absence of "Invalid_Token"; the rest
                            // of the reply is not read, so any reply without that key, JSON or
                            // not, reaches submitCompelte.
                            view.submitCompelte()
                        }
                    }
                }
    }



    /**
     * 發起 API呼叫 (回報投票)
     */
    override fun SubmitPollToServer(currentPoll: Poll) {
        // API網址 +篩選搜尋資訊
        view.startLoading()
        // 修正「json參數」頭
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // Sends the poll id and the option the user selected, taken from the Poll object as the
        // caller left it.
        val httpAsync = Fuel.post("https://api.agency.example/servlet/AMS_Submit_PollSelected",
                listOf(
                        "company_id" to User.getInstance().companyCode,
                        "m_agent_key" to User.getInstance().username,
                        "token" to User.getInstance().token,
                        "phone_type" to "",
                        "m_poll_id" to currentPoll.TID,
                        "m_poll_selected" to currentPoll.m_POLL_SELECTED
                )
        )
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // 沒過濾成功
                        User.showRequestFailed(view)
                        view.loadFailed()
                    }
                    else if (result is Result.Success) {
                        // 取得回傳資訊
                        val data = result.get()
                        var isTokenValid = true
                        // 篩選 Invalid_Token (JSON Parsing)
                        // 若Token無效，顯示請求登入
                        try {
                            val mainObj = JSONObject(data)
                            val tokenObj = mainObj.get("Invalid_Token")
                            isTokenValid = false
                        }
                        catch (e: Exception) {
                        }
                        if (!isTokenValid) {
                            if (view is Fragment) {
                                User.showRequestLoginDialog(view.context!!)
                            } else if (view is AppCompatActivity){
                                User.showRequestLoginDialog(view)
                            }
                        }
                        else {
                            // As with events, any reply without "Invalid_Token" counts as a
                            // completed submission.
                            view.submitCompelte()
                        }
                    }
                }
    }


    /**
     * 發起 API呼叫 (發送回復內容)
     */
    override fun submitTaskToServer(currentTask: Task) {
        // API網址 +篩選搜尋資訊
        view.startLoading()
        // 修正「json參數」頭
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // The task's join and complete flags are sent exactly as currently set on the Task object.
        val paramsData = listOf(
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "token" to User.getInstance().token,
                "task_id" to currentTask.TID,
                "join_flag" to currentTask.m_TASK_JOIN_FLAG,
                "complete_flag" to currentTask.m_TASK_COMPLETE_FLAG
        )
        // The boundary is built from the current time in milliseconds wrapped in "===", for
        // example "===1000===" at 1000 ms.
        val boundary = "===" + System.currentTimeMillis() + "==="
        // 修正「json參數」頭
        val headers = mapOf(
                "Content-Type" to "multipart/form-data; boundary=" + boundary,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")

        // Fuel.upload sends paramsData as multipart form parts, and the explicit header map sets
        // the multipart Content-Type. timeout(5000) bounds connecting at 5 s and
        // timeoutRead(50000) bounds waiting for the reply at 50 s.
        Fuel.upload("https://api.agency.example/servlet/AMS_UpdateTaskMember", Method.POST, paramsData)
                .timeout(5000)
                .timeoutRead(50000)
                .header(headers)
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // An HTTP error or timeout lands here and ends the loading state through
                        // loadFailed.
                        User.showRequestFailed(view)
                        view.loadFailed()
                    }
                    else if (result is Result.Success) {
                        // 取得回傳資訊
                        val data = result.get()
                        var isTokenValid = true
                        // 篩選 Invalid_Token (JSON Parsing)
                        // 若Token無效，顯示請求登入
                        try {
                            val mainObj = JSONObject(data)
                            val tokenObj = mainObj.get("Invalid_Token")
                            isTokenValid = false
                        }
                        catch (e: Exception) {
                        }
                        if (!isTokenValid) {
                            if (view is Fragment) {
                                User.showRequestLoginDialog(view.context!!)
                            } else if (view is AppCompatActivity){
                                User.showRequestLoginDialog(view)
                            }
                        }
                        else {
                            // Completion again depends only on the reply lacking "Invalid_Token".
                            view.submitCompelte()
                        }
                    }
                }
    }

    /**
     * Rebuilds User.groupList from group_list, marking each group "Y" or "N" from the admin ids
     * currently held. If getAdminGroupList finishes later, it re-flags these same groups.
     */
    override fun getGroupList() {
        // API網址 +篩選搜尋資訊
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("login_name", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type", "")
        val body = json.toString()
        val httpAsync = Fuel.post("https://api.agency.example/servlet/AMS_GetGroupList")
                .body(body)
                .responseString { request, response, result ->
                    if (result is Result.Failure) {
                        // 沒過濾成功
                        User.showRequestFailed(view)
                        view.loadComplete()
                    }
                    else if (result is Result.Success){
                        // 取得回傳資訊
                        val data = result.get()
                        var isTokenValid = true
                        // 篩選 Invalid_Token (JSON Parsing)
                        // 若Token無效，顯示請求登入
                        try {
                            val mainObj = JSONObject(data)
                            val tokenObj = mainObj.get("Invalid_Token")
                            isTokenValid = false
                        }
                        catch (e: Exception) {
                        }
                        if (!isTokenValid) {
                            if (view is Fragment) {
                                User.showRequestLoginDialog(view.context!!)
                            } else {
                                // Any view that is not a Fragment is cast to AppCompatActivity; a
                                // view of another type throws ClassCastException, which nothing in
                                // this callback catches.
                                User.showRequestLoginDialog(view as AppCompatActivity)
                            }
                        }
                        else {
                            // A missing group_list key or a bad element throws here outside any
                            // try, so loadComplete is not reached on that path.
                            var mainObj = JSONObject(data)
                            val groupList = mainObj.get("group_list")
                            val listType = object : TypeToken<ArrayList<Group>>() {}.type
                            val tempList = Gson().fromJson<ArrayList<Group>>(groupList.toString(), listType)
                            // groupList is cleared and refilled in place, so holders of the
                            // singleton's list see the new groups in server order.
                            User.getInstance().groupList.clear()
                            for (data in tempList) {
                                // With an empty admin list, as before getAdminGroupList has
                                // answered, every group is marked "N".
                                if(User.getInstance().adminGroupIdList.contains(data.TID)){
                                    data.m_IS_ADMIN = "Y"
                                }else{
                                    data.m_IS_ADMIN = "N"
                                }
                                User.getInstance().groupList.add(data)
                            }
                            tempList.clear()
                            // Called only after the group list has been fully rebuilt.
                            view.loadComplete()
                        }
                    }
                }

    }
}
