/*
 * Declares SubmitPollToServer, which ChatroomPresenter and PollPresenter both inherit.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.Poll

interface ChatroomPollCommonPresenter {
    fun SubmitPollToServer(currentPoll: Poll)
}
