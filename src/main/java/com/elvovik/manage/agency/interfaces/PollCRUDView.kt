/*
 * Poll form view over BaseView; createPollObject returns a Boolean, and fillinPollInfo takes a
 * View.
 */
package com.elvovik.manage.agency.interfaces

import android.view.View

interface PollCRUDView : BaseView {
    fun fillinPollInfo(view: View)
    fun createPollObject() : Boolean
    fun loadGroupComplete()
    fun loadMemberListComplete()
}
