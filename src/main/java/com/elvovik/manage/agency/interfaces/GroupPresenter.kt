/*
 * Declares group create, update and delete calls that each take image bytes, a combined
 * CRUDGroupToServer with a type string, member and group listing, form filling, and
 * sendGroupCreateMessage, which declares JSONException.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.Group
import org.json.JSONException

interface GroupPresenter {
    fun createGroupToServer(currentGroup: Group, imageInByte: ByteArray)
    fun CRUDGroupToServer(currentGroup: Group, imageInByte: ByteArray, type: String)
    fun updateGroupToServer(currentGroup: Group, imageInByte: ByteArray)
    fun deleteGroupToServer(currentGroup: Group, imageInByte: ByteArray)
    fun getGroupMemberList(groupId: String)
    fun fillInForm()
    @Throws(JSONException::class)
    fun sendGroupCreateMessage(currentGroup: Group)
    fun getGroupList()
}
