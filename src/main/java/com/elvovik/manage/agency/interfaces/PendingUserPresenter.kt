/*
 * Declares two no-argument list requests, one for pending users and one for users.
 */
package com.elvovik.manage.agency.interfaces

interface PendingUserPresenter {
    fun getPendingUserList()
    fun getUserList()
}
