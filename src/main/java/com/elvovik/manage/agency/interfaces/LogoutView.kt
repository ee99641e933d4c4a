/*
 * Extends BaseView with password update, logout and profile image callbacks.
 */
package com.elvovik.manage.agency.interfaces

interface LogoutView : BaseView{
    fun updatePasswordComplete()
    fun updatePasswordError()
    fun logoutSuccess()
    fun loadProfileImage()
}
