/*
 * Declares logoutToServer, which takes an exit flag with the username and company code.
 */
package com.elvovik.manage.agency.interfaces

interface LogoutPresenter {
    fun logoutToServer(username: String, companyCode: String, exit: Boolean)
}
