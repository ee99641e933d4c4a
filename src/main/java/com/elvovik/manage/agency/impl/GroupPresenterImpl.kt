/*
 * Sends group create, update and delete requests to the agency server with Fuel, loads the group
 * list and a group's member list, and reports progress to a BaseView. The three public write
 * methods all pass through CRUDGroupToServer, which posts a multipart form holding an optional
 * image and a JSON list of members and admins. Every response handler first looks for an
 * Invalid_Token key and shows a login dialog if it is present; otherwise it writes results into
 * shared state: the User singleton's groupList, or CreateGroupActivity's static selectedPeople and
 * selectedAdmin lists. After a successful "add", the new group is announced over the web socket.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.CreateGroupActivity
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.GroupCRUDView
import com.elvovik.manage.agency.interfaces.GroupPresenter
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.GroupMember
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Several methods cast view to GroupCRUDView, Activity or AppCompatActivity, so the view passed in
 * must implement whatever types the called methods expect, or those casts throw
 * ClassCastException.
 */
class GroupPresenterImpl(val view: BaseView) : GroupPresenter{
    /**
     * Only works when the view is a GroupCRUDView.
     */
    override fun fillInForm() {
        (view as GroupCRUDView).fillinGroupInfo()
    }

    /**
     * type is "add", "delete" or "modify", as passed by the three wrappers below, and is sent to
     * the server as the type form field.
     */
    override fun CRUDGroupToServer(currentGroup: Group, imageInByte: ByteArray, type:String) {
        view.startLoading()
        // The temp file is created and written even when imageInByte is empty, but it is attached
        // as the "file" part only when there are bytes.
        val path = File.createTempFile("upload",".png",null)
        val fos = FileOutputStream(path)
        fos.write(imageInByte)
        val dataPartList = ArrayList<FileDataPart>()
        if(imageInByte.isNotEmpty())dataPartList.add(FileDataPart(path, name = "file"))
        fos.close()

        // Regular members take the first slots and admins follow. For example, with 2 members and
        // 1 admin, indices 0 and 1 hold members with m_is_admin "N" and index 2 holds the admin
        // with "Y".
        val agentArray = arrayOfNulls<JSONObject>(currentGroup.memberList.size + currentGroup.adminList.size)
        for (i in 0 until currentGroup.memberList!!.size){
            val groupMember = currentGroup.memberList!![i]
            val obj = JSONObject()
            obj.put("m_agent_key",groupMember.USERKEY)
            obj.put("m_is_admin","N")
            agentArray[i] = obj
        }
        for (i in 0 until currentGroup.adminList!!.size){
            val groupMember = currentGroup.adminList!![i]
            val obj = JSONObject()
            obj.put("m_agent_key",groupMember.USERKEY)
            obj.put("m_is_admin","Y")
            // The offset of memberList.size stops admins from overwriting the member entries
            // written by the first loop.
            agentArray[i + currentGroup.memberList!!.size ] = obj
        }

        // The combined list goes into the form as the agent_list field, next to the session fields
        // taken from the User singleton.
        val agent_list = JSONArray(agentArray)

        val params = listOf(
                "token" to User.getInstance().token,
                "type" to type,
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "agent_list" to agent_list,
                "m_group_key" to currentGroup.TID,
                "m_group_title" to currentGroup.m_GROUP_TITLE,
                "m_group_description" to currentGroup.M_GROUP_DESCRIPTION
        )

        // The boundary is built from the current time in milliseconds and is sent only through the
        // Content-Type header below.
        val BOUNDARY : String = "===" + System.currentTimeMillis() + "===";
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=" + BOUNDARY, "Accept-Charset" to "UTF-8","Connection" to "Keep-Alive","Cache-Control" to "no-cache")
        // Fuel's timeout sets the connect timeout (5 s) and timeoutRead sets the read timeout (50
        // s), giving the image upload time to finish.
        Fuel.upload("https://x.agency-portal.example/servlet/AMS_AddMutiGroupMember",Method.POST,params)
                .add(*dataPartList.toTypedArray())
                .timeout(5000)
                .timeoutRead(50000)
                .header(headers)
                .responseString { _, _, result ->
                    println("log = " + result.toString())
                    when (result) {
                        is Result.Failure -> {
                            // On a network or HTTP failure the temp files are not touched, and the
                            // view gets loadFailed.
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success -> {
                            // a response carrying "Invalid_Token" means the session has expired
                            var tokenAbsent = false
                            try {
                                // get throws when the key is missing, which sets tokenAbsent to
                                // true, so true is the normal case. A body that is not JSON also
                                // throws and takes the same path.
                                JSONObject(result.get()).get("Invalid_Token")
                            }catch (e:Exception){
                                tokenAbsent = true
                            }
                            if (!tokenAbsent){
                                // This when has no else branch, so a view that is neither a
                                // Fragment nor an AppCompatActivity gets no login dialog here.
                                when (view) {
                                    is Fragment -> User.showRequestLoginDialog(view.context!!)
                                    is AppCompatActivity -> User.showRequestLoginDialog(view)
                                }
                            }
                            else{
                                // The temp image is deleted only on this path, once the server has
                                // accepted the token.
                                for (dataPart in dataPartList){
                                    dataPart.file.delete()
                                }
                                path.delete()
                                dataPartList.clear()
                                // The server's group_id is copied into TID before the broadcast,
                                // because sendGroupCreateMessage uses TID both as the message
                                // target and as the group id.
                                if(JSONObject(result.value).get("member_list_update_result").toString() == "Y" && type == "add")
                                {
                                    val id = JSONObject(result.value).get("group_id").toString()
                                    currentGroup.TID = id
                                    println(currentGroup.TID)
                                    sendGroupCreateMessage(currentGroup)
                                }
                                (view as Activity).finish()

                            }

                        }

                    }

                }


    }


    /**
     * Rebuilds User.getInstance().groupList from the server; the view is told loadComplete on both
     * success and failure.
     */
    override fun getGroupList(){
        view.startLoading()
        val url = "https://x.agency-portal.example/servlet/AMS_GetGroupList"
        val jsonObject = JSONObject()
        jsonObject.put("company_id", User.getInstance().companyCode)
        jsonObject.put("login_name", User.getInstance().username)
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("phone_type", "")
        // The request body is the JSON object as plain text, not form fields.
        Fuel.post(url).body(jsonObject.toString()).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    // A failure also ends with loadComplete rather than loadFailed.
                    view.loadComplete()
                }
                is Result.Success -> {
                    var tokenAbsent = false
                    try {
                        JSONObject(result.get()).get("Invalid_Token")
                    }catch (e:Exception){
                        tokenAbsent = true
                    }
                    if (!tokenAbsent){
                        when (view) {
                            is Fragment -> User.showRequestLoginDialog(view.context!!)
                            else -> User.showRequestLoginDialog(view as AppCompatActivity)
                        }
                    }
                    else{
                        val list = JSONObject(result.get()).get("group_list")
                        val listType = object : TypeToken<ArrayList<Group>>() {}.type
                        // The group_list value is turned back into text so Gson can parse it with
                        // the generic list type from the TypeToken.
                        val groups = Gson().fromJson<ArrayList<Group>>(list.toString(), listType)
                        // The shared list is cleared before refilling, so old entries do not
                        // survive a reload.
                        User.getInstance().groupList.clear()
                        for (group in groups){
                            // Admin status comes from the locally stored adminGroupIdList, not
                            // from the server response. For example, if TID "7" is in that list,
                            // m_IS_ADMIN becomes "Y"; otherwise it is "N".
                            if (User.getInstance().adminGroupIdList.contains(group.TID)){
                                group.m_IS_ADMIN = "Y"
                            }
                            else{
                                group.m_IS_ADMIN = "N"
                            }
                            User.getInstance().groupList.add(group)
                        }
                        groups.clear()
                        view.loadComplete()
                    }
                }
            }
        }
    }

    /**
     * Calls no startLoading; on success the results land in CreateGroupActivity's static lists and
     * the view gets loadMemberListComplete.
     */
    override fun getGroupMemberList(groupId:String) {

        val url = "https://x.agency-portal.example/servlet/AMS_GetGroupMemberList"
        val jsonObject = JSONObject()
        jsonObject.put("company_id", User.getInstance().companyCode)
        jsonObject.put("login_name", User.getInstance().username)
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("group_id",groupId)

        Fuel.post(url).body(jsonObject.toString()).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                }
                is Result.Success -> {
                    var tokenAbsent = false
                    try {
                        JSONObject(result.get()).get("Invalid_Token")
                    }catch (e:Exception){
                        tokenAbsent = true
                    }
                    if (!tokenAbsent){
                        when (view) {
                            is Fragment -> User.showRequestLoginDialog(view.context!!)
                            is AppCompatActivity -> User.showRequestLoginDialog(view)
                        }
                    }
                    else{
                        val list = JSONObject(result.get()).get("member_list")
                        val listType = object : TypeToken<ArrayList<GroupMember>>() {}.type
                        val groupMembers = Gson().fromJson<ArrayList<GroupMember>>(list.toString(), listType)
                        // Both static lists are emptied first, so they reflect only this group's
                        // members.
                        CreateGroupActivity.selectedPeople.clear()
                        CreateGroupActivity.selectedAdmin.clear()
                        // Each server member is matched to a local agent by m_AGENT_KEY equal to
                        // USERKEY. A member with no matching agent is left out, and break stops
                        // the search at the first match, so each member is added at most once.
                        for (groupMember in groupMembers){
                            for (agent in User.getInstance().agentList){
                                if (groupMember.m_AGENT_KEY == agent.USERKEY){
                                    if (groupMember.m_IS_ADMIN == "Y"){
                                        CreateGroupActivity.selectedAdmin.add(agent)
                                    }
                                    else{
                                        CreateGroupActivity.selectedPeople.add(agent)
                                    }
                                    break
                                }
                            }
                        }
                        // Both lists are sorted by USERDESC so they display in name order.
                        CreateGroupActivity.selectedAdmin.sortBy { it.USERDESC }
                        CreateGroupActivity.selectedPeople.sortBy { it.USERDESC }
                        groupMembers.clear()
                        (view as GroupCRUDView).loadMemberListComplete()
                    }
                }
            }
        }

    }
    /**
     * Creating a group sends type "add"; only this path goes on to broadcast the new group.
     */
    override fun createGroupToServer(currentGroup: Group, imageInByte: ByteArray) {
        CRUDGroupToServer(currentGroup,imageInByte,"add")
    }

    /**
     * Deleting also uploads the image bytes it is given, because it shares CRUDGroupToServer.
     */
    override fun deleteGroupToServer(currentGroup: Group, imageInByte: ByteArray) {
        CRUDGroupToServer(currentGroup,imageInByte,"delete")
    }

    override fun updateGroupToServer(currentGroup: Group, imageInByte: ByteArray) {
        CRUDGroupToServer(currentGroup,imageInByte,"modify")
    }

    /**
     * Builds a group chat message whose text is the group title, with M_GROUP_DIRECT_FLAG "G"
     * marking it as a group message. The file fields are set to "N" or empty since no file is
     * attached.
     */
    override fun sendGroupCreateMessage(currentGroup: Group) {
        val jsonObject = JSONObject()
        jsonObject.put("M_PROC_TYPE","message")
        jsonObject.put("M_PROFILE_PIC",User.getInstance().profileImageUrl)
        jsonObject.put("company_id", User.getInstance().companyCode)
        jsonObject.put("M_MESSAGE_FROM",User.getInstance().username)
        jsonObject.put("M_MESSAGE_TO",currentGroup.TID)
        jsonObject.put("M_MESSAGE_FROM_DESC",User.getInstance().userDesc)
        jsonObject.put("M_MESSAGE_DTL",currentGroup.m_GROUP_TITLE)
        jsonObject.put("M_GROUP_DIRECT_FLAG","G")
        jsonObject.put("M_GROUP_ID",currentGroup.TID)
        jsonObject.put("M_FILE_TYPE","N")
        jsonObject.put("M_FILE_URL","")
        jsonObject.put("M_FILE_FLAG","N")
        jsonObject.put("M_SENT_TIME","")
        jsonObject.put("M_FILE ","")
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("M_TYPE_TID","")

        try {
            // If the static web socket client is null or send throws, the exception is caught and
            // only "error" is printed, so the announcement is lost without retry.
            AgencyWebSocketService.mWebSocketClient!!.send(jsonObject.toString())
        }catch (e:Exception){
            println("error")
        }

    }
}
