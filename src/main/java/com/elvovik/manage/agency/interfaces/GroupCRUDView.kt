/*
 * Group form view over BaseView; createGroupObject reports its outcome as a Boolean.
 */
package com.elvovik.manage.agency.interfaces

interface GroupCRUDView : BaseView {
    fun createGroupObject() : Boolean
    fun loadMemberListComplete()
    fun fillinGroupInfo()
}
