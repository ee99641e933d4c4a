/*
 * Joins sendChatMessage and SubmitPollToServer from its two parents with chatroom, pending, group
 * and admin group lists, plus event and task submission.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Task
import org.json.JSONException

interface ChatroomPresenter : ChatBasePresenter, ChatroomPollCommonPresenter{
    fun getChatroomList()
    fun getPendingList()
    fun getGroupList()
    @Throws(JSONException::class)
    fun getAdminGroupList()
    fun SubmitEventToServer(currentEvent: Event)
    fun submitTaskToServer(currentTask: Task)
}
