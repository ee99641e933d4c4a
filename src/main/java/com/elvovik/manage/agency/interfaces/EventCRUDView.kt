/*
 * Extends BaseView; fillinEventInfo takes an android View and createEventObject returns a Boolean.
 */
package com.elvovik.manage.agency.interfaces

import android.view.View

interface EventCRUDView : BaseView {
    fun fillinEventInfo(aview: View)
    fun createEventObject() : Boolean
    fun loadMemberListComplete()
}
