/*
 * Adds poll listing, group, option and member loading, CRUD by a type string, form filling and
 * rebroadcast to the SubmitPollToServer call inherited from ChatroomPollCommonPresenter.
 */
package com.elvovik.manage.agency.interfaces

import android.view.View

import com.elvovik.manage.agency.model.Poll
import org.json.JSONException

interface PollPresenter : ChatroomPollCommonPresenter{
    fun getPollList()
    fun getPollGroupList(pollId: String)
    fun getPollOptionList(poll: Poll)
    @Throws(JSONException::class)
    fun getPollMemberList(currentPoll: Poll)
    fun CRUDPollToServer(currentPoll: Poll, type: String)
    fun fillInForm(view: View)
    fun reBroadcastPoll(currentPoll: Poll)
}
