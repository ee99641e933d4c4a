/*
 * Sits between a chat screen and the chat server. It fetches history, the newest message, group
 * members, chatbot options and search hits over HTTP with Fuel, and sends, deletes and likes
 * messages. Sending and deleting go through the shared websocket client in AgencyWebSocketService.
 * Every request takes its company code, user name and token from the User singleton. Results are
 * written into lists that the caller passes in and still owns, and the matching ChatView callback
 * then tells the screen to read them. Uploading an attachment is a two-step chain: the file goes
 * up over HTTP first, and sendChatMessage then posts the returned file URL as a message.
 */
package com.elvovik.manage.agency.impl

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.interfaces.ChatPresenter
import com.elvovik.manage.agency.interfaces.ChatView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.ChatOption
import com.elvovik.manage.agency.model.GroupMember
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

/**
 * The four list parameters are the caller's own collections, changed in place, so the view sees
 * each update after its callback. msgList is kept newest first: history pages are appended at the
 * end and a newer latest message is inserted at index 0.
 */
class ChatPresenterImpl(val view: ChatView, val msgList ://all chat message
                        ArrayList<ChatMessage>,
                        val prefs: SharedPreferences,
                        val groupMemberList: ArrayList<Agent>,
                        val chatbotoptionlist: ArrayList<ChatOption>,
                        val searchResultList: ArrayList<Int>) : ChatPresenter {

    /**
     * Loads one page of messages for a direct chat or a group, starting pageSize-sized paging at
     * startIndex. It appends the page to msgList and reports with loadComplete, or with loadFailed
     * on a network error or an out-of-order page.
     */
    override fun getChatHistory(messageTo: String, GDFlag: String, startIndex: Int, pageSize: Int, isSearch: Boolean) {
        view.startLoading()
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("token", User.getInstance().token)
        json.put("login_name", User.getInstance().username)
        // A flag of "G" means messageTo is a group id and is sent again as m_group_id; any other
        // flag sends an empty group id.
        json.put("m_group_direct_flag", GDFlag)
        json.put("m_message_to", messageTo)
        json.put("m_page_start_index", startIndex.toString())
        if (GDFlag == "G") {
            json.put("m_group_id", messageTo)
        } else {
            json.put("m_group_id", "")
        }
        json.put("m_page_size", pageSize.toString())
        val url = "https://chat-server.example/servlet/AMS_GetChatMessage"
        val stringReq = json.toString()
        Fuel.post(url).body(stringReq).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadFailed()
                }
                is Result.Success -> {
                    // JSONObject.get throws when the key is absent, so a normal reply without
                    // "Invalid_Token" lands in the catch and yields true. A reply that carries the
                    // key yields false, which sends the user to the login dialog.
                    val isTokenUpdate = try {
                        val jsonErr = JSONObject(result.get())
                        jsonErr.get("Invalid_Token")
                        false
                    } catch (ex: Exception) {
                        true
                    }
                    if (!isTokenUpdate) {
                        // The login dialog needs a Context: a Fragment lends its context and an
                        // activity is one itself. A view that is neither gets no dialog.
                        if (view is Fragment) {
                            User.showRequestLoginDialog(view.context!!)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {
                        val jsonObject = JSONObject(result.get())
                        val msgJson = jsonObject.get("message_list")
                        val type = object : TypeToken<java.util.ArrayList<ChatMessage>>() {}.type
                        val list: java.util.ArrayList<ChatMessage> = Gson().fromJson(msgJson.toString(), type)
                        // An empty page triggers no view callback at all, so the screen is not
                        // told that loading ended.
                        if (list.isNotEmpty()) {
                            // Only later pages are checked, because the first page (index 0) has
                            // nothing loaded to compare against.
                            if (startIndex != 0) {
                                //the fetched page is not older than the messages already loaded
                                if (msgList[msgList.size - 1].m_MESSAGE_GROUP_SEQ.toInt() <= list[0].m_MESSAGE_GROUP_SEQ.toInt()) {
                                    println("failed")
                                    view.loadFailed()
                                    return@responseString
                                }
                            }
                            list.forEach {
                                msgList.add(it)
                            }
                            // Only the first page holds the newest message, so list[0] is the
                            // latest sequence. It is stored under the key
                            // "<username>-<messageTo>"; for example, user u1 chatting with g7 at
                            // seq 120 stores "u1-g7" = 120.
                            if (startIndex == 0) {
                                //remember the sequence number of the latest message of this conversation
                                prefs.edit().putLong(User.getInstance().username + "-" + messageTo, list[0].m_MESSAGE_GROUP_SEQ.toLong()).apply()
                            }
                            println("success")
                            view.loadComplete(pageSize, isSearch)

                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for page index 0 with size 1, which returns just the newest message of the
     * conversation. It prepends that message when it is not already at the head of msgList. No
     * startLoading is called here, and a failure only shows the request-failed notice.
     */
    override fun getLatestChat(messageTo: String, GDFlag: String) {
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("token", User.getInstance().token)
        json.put("login_name", User.getInstance().username)
        json.put("m_group_direct_flag", GDFlag)
        json.put("m_message_to", messageTo)
        json.put("m_page_start_index", "0")
        if (GDFlag == "G") {
            json.put("m_group_id", messageTo)
        } else {
            json.put("m_group_id", "")
        }
        json.put("m_page_size", "1")
        val url = "https://chat-server.example/servlet/AMS_GetChatMessage"
        val stringReq = json.toString()
        Fuel.post(url).body(stringReq).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                }

                is Result.Success -> {
                    val isTokenUpdate = try {
                        val jsonErr = JSONObject(result.get())
                        jsonErr.get("Invalid_Token")
                        false
                    } catch (ex: Exception) {
                        true
                    }
                    if (!isTokenUpdate) {
                        if (view is Fragment) {
                            User.showRequestLoginDialog(view.context!!)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {
                        val msgJson = JSONObject(result.get())["message_list"]
                        val type = object : TypeToken<java.util.ArrayList<ChatMessage>>() {}.type
                        val list: java.util.ArrayList<ChatMessage> = Gson().fromJson(msgJson.toString(), type)
                        if (list.isNotEmpty()) {
                            // The message is added only when msgList is empty or the fetched seq
                            // is strictly higher than the current head. For example, a head of 50
                            // and a fetched 51 inserts it, while a fetched 50 is skipped as a
                            // duplicate.
                            if (msgList.isEmpty() || msgList[0].m_MESSAGE_GROUP_SEQ.toInt() < list[0].m_MESSAGE_GROUP_SEQ.toInt()) {
                                msgList.add(0, list[0])
                            }
                            // This is called whenever the server returned a message, even if it
                            // was not inserted, so the view can refresh either way.
                            view.loadLatestChatComplete()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a reply to the chatbot as a direct, file-less message, tagged with the chosen option
     * id and the chatbot profile picture.
     */
    override fun sendChatbotMessage(text: String, msgTo: String, optionId: String) {
        val json = JSONObject()
        json.put("M_PROC_TYPE", "message")
        json.put("M_OPTION_ID", optionId)
        json.put("company_id", User.getInstance().companyCode)
        json.put("M_MESSAGE_FROM", User.getInstance().username)
        json.put("M_MESSAGE_TO", msgTo)
        json.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)
        json.put("M_MESSAGE_DTL", text)
        json.put("M_PROFILE_PIC", User.getInstance().chatbotprofileImageUrl)
        json.put("M_GROUP_DIRECT_FLAG", "D")
        json.put("M_GROUP_ID", "")
        json.put("M_FILE_FLAG", "N")
        json.put("M_FILE_TYPE", "")
        json.put("M_FILE_URL", "")
        json.put("M_SENT_TIME", "")
        json.put("M_FILE ", "")
        json.put("token", User.getInstance().token)
        try {
            // A null websocket client makes the !! throw, so this catch also covers a closed or
            // missing connection. sendMsgComplete means the frame was handed to the socket, not
            // that the server accepted it.
            AgencyWebSocketService.mWebSocketClient!!.send(json.toString())
            view.sendMsgComplete()
        } catch (ex: Exception) {
            User.showRequestFailed(view)
            view.loadFailed()
        }
    }

    /**
     * Builds the websocket payload for a text or file message. The recipient decides the profile
     * picture, isGroupChat decides the direct/group flag, and a non-empty fileUrl marks the
     * message as carrying a file.
     */
    override fun sendChatMessage(text: String, msgTo: String, fileUrl: String, fileType: String, isGroupChat: Boolean) {
        val json = JSONObject()
        json.put("M_PROC_TYPE", "message")
        json.put("company_id", User.getInstance().companyCode)
        json.put("M_MESSAGE_FROM", User.getInstance().username)
        json.put("M_MESSAGE_TO", msgTo)
        json.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)
        json.put("M_MESSAGE_DTL", text)
        // Messages to the literal recipient "chatbot" carry the chatbot picture; all others carry
        // the user's own.
        if (msgTo != "chatbot") {
            json.put("M_PROFILE_PIC", User.getInstance().profileImageUrl)
        } else {
            json.put("M_PROFILE_PIC", User.getInstance().chatbotprofileImageUrl)
        }
        if (isGroupChat) {
            json.put("M_GROUP_DIRECT_FLAG", "G")
            json.put("M_GROUP_ID", msgTo)
        } else {
            json.put("M_GROUP_DIRECT_FLAG", "D")
            json.put("M_GROUP_ID", "")
        }
        // An empty fileUrl means a plain text message; uploadAttachment passes the server's file
        // URL here for attachments.
        if (fileUrl == "") {
            json.put("M_FILE_FLAG", "N")
        } else {
            json.put("M_FILE_FLAG", "Y")
        }
        json.put("M_FILE_TYPE", fileType)
        // Only type "D" attachments also send the text as the file description.
        if (fileType == "D") {
            json.put("M_FILE_DESC", text)
        }
        json.put("M_FILE_URL", fileUrl)
        json.put("M_SENT_TIME", "")
        json.put("M_FILE ", "")
        json.put("token", User.getInstance().token)
        try {
            AgencyWebSocketService.mWebSocketClient!!.send(json.toString())
            view.sendMsgComplete()
        } catch (ex: Exception) {
            println(ex.printStackTrace())
            User.showRequestFailed(view)
            view.loadFailed()
        }
    }

    /**
     * Writes each byte array to a temp file named by the matching entry of fileNameList and
     * uploads them all as "file" parts. On success it sends a chat message that points at the
     * returned file_url. byteArrayList needs at least as many entries as fileNameList, because
     * both are read by the same index.
     */
    @Throws(IOException::class)
    override fun uploadAttachment(text: String, byteArrayList: ArrayList<ByteArray>, fileNameList: ArrayList<String>, type: String, Tid: String, isGroupChat: Boolean) {
        val dataParts = java.util.ArrayList<FileDataPart>()
        for (i in 0 until fileNameList.size) {
            // Names are taken as given, so two uploads with the same file name write to the same
            // temp path.
            val file = File(System.getProperty("java.io.tmpdir"), fileNameList[i])
            val outputStream = FileOutputStream(file)
            outputStream.write(byteArrayList[i])
            // The part keeps a reference to the File, so the files must stay on disk until the
            // upload is done; they are deleted only in the success branch below.
            dataParts.add(FileDataPart(file, name = "file"))
            outputStream.close()
        }
        // The dialog is built from view cast to AppCompatActivity, so calling this from a
        // Fragment-based view throws ClassCastException before anything is uploaded.
        var dialog = AlertDialog.Builder(view as AppCompatActivity).setCancelable(false).create()
        val inflater = (view as AppCompatActivity).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.layout_dialog_downloading, null)
        dialog.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.downloading)?.text = (view as AppCompatActivity).resources.getString(R.string.uploading)
        // Only types "P" and "D" show the progress dialog; any other type uploads silently, and
        // the same check guards every later use of the dialog.
        if (type == "P" || type == "D") {
            dialog.show()
        }
        val url = "https://chat-server.example/servlet/AMS_MessageAttachment"
        val params = listOf("token" to User.getInstance().token,
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username)
        // The boundary is made from the current time in milliseconds, e.g. "===1700000000000===",
        // and goes into the Content-Type header below.
        val boundary = "===" + System.currentTimeMillis() + "==="
        val contentType = "multipart/form-data; boundary=$boundary"
        val mHeaders = mapOf(
                "Content-Type" to contentType,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")
        Fuel.upload(url, parameters = params).add(*dataParts.toTypedArray())
                .progress { readBytes, totalBytes ->
                    if (type == "P" || type == "D") {
                        // Converts bytes sent to a percentage for the progress bar; 512 of 2048
                        // bytes gives 512/2048*100 = 25.
                        val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                        dialog.findViewById<ProgressBar>(R.id.progress)?.progress = progress.toInt()
                    }
                }
                .header(mHeaders)
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            if (type == "P" || type == "D") {
                                dialog.dismiss()
                            }
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            if (type == "P" || type == "D") {
                                dialog.dismiss()
                            }
                            val isTokenUpdate = try {
                                val json = JSONObject(result.get())
                                json.get("Invalid_Token")
                                false
                            } catch (ex: Exception) {
                                true
                            }
                            if (!isTokenUpdate) {
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                // Temp files are removed only after a valid reply. On failure or
                                // an invalid token they stay in the temp directory.
                                for (part in dataParts) {
                                    part.file.delete()
                                }
                                dataParts.clear()
                                val json = JSONObject(result.get())
                                // Every type except "D" sends the caller's text as is. For "D"
                                // with empty text, the first file name becomes the message text,
                                // e.g. "report.pdf", which sendChatMessage also puts in
                                // M_FILE_DESC.
                                if (type != "D") {
                                    sendChatMessage(text, Tid, json.get("file_url").toString(), type, isGroupChat)
                                }else {
                                    if (text.isEmpty()) {
                                        sendChatMessage(fileNameList[0], Tid, json.get("file_url").toString(), type, isGroupChat)
                                    } else {
                                        sendChatMessage(text, Tid, json.get("file_url").toString(), type, isGroupChat)
                                    }
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Fetches the member keys of a group and turns them into Agent objects from User's agentList.
     * The result replaces groupMemberList, without the current user and sorted by display name,
     * and loadGroupMemberComplete then fires.
     */
    override fun getGroupMemberList(groupId: String) {
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("login_name", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("group_id", groupId)
        val url = "https://chat-server.example/servlet/AMS_GetGroupMemberList"
        val stringReq = json.toString()
        Fuel.post(url).body(stringReq).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                }

                is Result.Success -> {
                    val isTokenUpdate = try {
                        val jsonErr = JSONObject(result.get())
                        jsonErr.get("Invalid_Token")
                        false
                    } catch (ex: Exception) {
                        true
                    }
                    if (!isTokenUpdate) {
                        if (view is Fragment) {
                            User.showRequestLoginDialog(view.context!!)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {
                        val jsonObject = JSONObject(result.get())
                        val memberJSON = jsonObject["member_list"]
                        val type = object : TypeToken<java.util.ArrayList<GroupMember>>() {}.type
                        val list: java.util.ArrayList<GroupMember> = Gson().fromJson(memberJSON.toString(), type)
                        // The list is cleared only after a valid reply, so a failed request leaves
                        // the previous members in place.
                        groupMemberList.clear()
                        for (member in list) {
                            for (agent in User.getInstance().agentList) {
                                // A member counts only if a known agent has the same key and that
                                // key is not the logged-in user name. Members with no matching
                                // agent are dropped, and the break stops at the first match, so
                                // each member adds one agent at most.
                                if (member.m_AGENT_KEY == agent.USERKEY && member.m_AGENT_KEY != User.getInstance().username) {
                                    groupMemberList.add(agent)
                                    break
                                }
                            }
                        }
                        // Sorting by USERDESC gives a stable alphabetical order, whatever order
                        // the server returned.
                        groupMemberList.sortBy { agent ->
                            agent.USERDESC
                        }
                        list.clear()
                        view.loadGroupMemberComplete()
                    }
                }
            }
        }
    }

    /**
     * Asks the server over the websocket to delete a message by sending a "DELMSG" frame. The
     * frame copies the message's own routing and file fields, with the current user as sender. No
     * view callback follows a successful send; only a send error is reported.
     */
    override fun deleteChatMessage(chat: ChatMessage) {
        val json = JSONObject()
        json.put("M_PROC_TYPE", "DELMSG")
        json.put("MESSAGE_TID", chat.MESSAGE_TID)
        json.put("company_id", User.getInstance().companyCode)
        json.put("M_MESSAGE_FROM", User.getInstance().username)
        json.put("M_MESSAGE_TO", chat.m_MESSAGE_TO)
        json.put("M_MESSAGE_FROM_DESC", User.getInstance().userDesc)
        json.put("M_MESSAGE_DTL", chat.m_MESSAGE_DTL)
        json.put("M_GROUP_DIRECT_FLAG", chat.m_GROUP_DIRECT_FLAG)
        json.put("M_GROUP_ID", chat.m_GROUP_ID)
        json.put("M_FILE_FLAG", chat.M_FILE_FLAG)
        json.put("M_FILE_TYPE", chat.m_FILE_TYPE)
        json.put("M_FILE_URL", chat.m_FILE_URL)
        json.put("M_SENT_TIME", chat.m_SENT_TIME)
        json.put("M_FILE ", "")
        json.put("M_MESSAGE_GROUP_SEQ ", chat.m_MESSAGE_GROUP_SEQ)
        json.put("token", User.getInstance().token)
        // The log line parses a separate copy and masks the token there, so the real token in json
        // is not changed before sending.
        println("json = ${JSONObject(json.toString()).put("token", "***")}")
        try {
            AgencyWebSocketService.mWebSocketClient!!.send(json.toString())
        } catch (ex: Exception) {
            User.showRequestFailed(view)
        }
    }

    /**
     * Replaces chatbotoptionlist with the option library returned for the company, then calls
     * loadChatOptonComplete.
     */
    override fun getChatbotOptionList() {
        view.startLoading()
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("token", User.getInstance().token)
        json.put("tid", "")
        val url = "https://chat-server.example/servlet/AMS_GetChatLibrary"
        val stringReq = json.toString()
        Fuel.post(url).body(stringReq).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    // The completion callback also fires on failure, so the view can end the
                    // loading state that startLoading began.
                    view.loadChatOptonComplete()
                }

                is Result.Success -> {
                    val isTokenUpdate = try {
                        val jsonErr = JSONObject(result.get())
                        jsonErr.get("Invalid_Token")
                        false
                    } catch (ex: Exception) {
                        true
                    }
                    if (!isTokenUpdate) {
                        if (view is Fragment) {
                            User.showRequestLoginDialog(view.context!!)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {
                        // The list is cleared only after a valid reply, so an expired token keeps
                        // the old options.
                        chatbotoptionlist.clear()
                        val optionJSON = JSONObject(result.get())["chat_library_list"]
                        val type = object : TypeToken<java.util.ArrayList<ChatOption>>() {}.type
                        val list: java.util.ArrayList<ChatOption> = Gson().fromJson(optionJSON.toString(), type)
                        for (option in list) {
                            chatbotoptionlist.add(option)
                        }
                        list.clear()
                        view.loadChatOptonComplete()
                    }
                }
            }
        }
    }

    /**
     * Searches one conversation for searchText and stores the sequence numbers of the hits in
     * searchResultList, in server order. The view is then pointed at the first hit.
     */
    override fun getChatSearchList(messageTo: String, GDFlag: String, searchText: String) {
        view.startLoading()
        // These go as multipart form fields through Fuel.upload with no file parts, not as a JSON
        // body like the other queries. The group id follows the same "G" rule as getChatHistory.
        val params = listOf(
                "m_group_id" to if (GDFlag == "G") messageTo else "",
                "token" to User.getInstance().token,
                "m_group_direct_flag" to GDFlag,
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "m_message_to" to messageTo,
                "m_search_text" to searchText)
        val boundary = "===" + System.currentTimeMillis() + "==="
        val contentType = "multipart/form-data; boundary=$boundary"
        val mHeaders = mapOf(
                "Content-Type" to contentType,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")
        // Fuel takes these timeouts in milliseconds: 5 seconds to connect and 50 seconds to read.
        Fuel.upload("https://chat-server.example/servlet/AMS_GetChatMessageBySearch", parameters = params)
                .timeout(5000)
                .timeoutRead(50000).header(mHeaders).responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success -> {
                            val isTokenUpdate = try {
                                val json = JSONObject(result.get())
                                json.get("Invalid_Token")
                                false
                            } catch (ex: Exception) {
                                true
                            }
                            if (!isTokenUpdate) {
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                val msgJson = JSONObject(result.get())["message_list"]
                                val type = object : TypeToken<java.util.ArrayList<ChatMessage>>() {}.type
                                val list: java.util.ArrayList<ChatMessage> = Gson().fromJson(msgJson.toString(), type)
                                searchResultList.clear()
                                for (msg in list) {
                                    // The seq strings must be numeric, because toInt throws on any
                                    // other text.
                                    searchResultList.add(msg.m_MESSAGE_GROUP_SEQ.toInt())
                                }
                                // With no hits loadFailed is called, so a search that finds
                                // nothing uses the same callback as a network error.
                                if (searchResultList.isNotEmpty()) {
                                    view.loadSearchComplete(searchResultList[0])
                                } else {
                                    view.loadFailed()
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Sends a like for one message as multipart form fields, using the same header and timeout
     * setup as the search request.
     */
    override fun likeSubmit(msgTID: String) {
        val params = listOf(
                "token" to User.getInstance().token,
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "msg_tid" to msgTID)
        val boundary = "===" + System.currentTimeMillis() + "==="
        val contentType = "multipart/form-data; boundary=$boundary"
        val mHeaders = mapOf(
                "Content-Type" to contentType,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")
        Fuel.upload("https://chat-server.example/servlet/AMS_AddLikeToMessageNow", parameters = params)
                .timeout(5000)
                .timeoutRead(50000).header(mHeaders).responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            val isTokenUpdate = try {
                                val json = JSONObject(result.get())
                                json.get("Invalid_Token")
                                false
                            } catch (ex: Exception) {
                                true
                            }
                            if (!isTokenUpdate) {
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                val json = JSONObject(result.get())
                                // likeSuccess fires only when update_result equals the string "Y";
                                // any other value, or no callback at all, leaves the view
                                // unchanged.
                                if (json["update_result"] == "Y") {
                                    view.likeSuccess(msgTID)
                                }
                            }
                        }
                    }
                }
    }

}
