/*
 * Declares CRUD calls for users and pending users by a type string, and option loading by a lang
 * string.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.Agent

interface UserManagePresenter {
    fun CRUDUserToServer(current: Agent, type: String)
    fun CRUDPendingUserToServer(current: Agent, type: String)
    fun getOptions(lang: String)
}
