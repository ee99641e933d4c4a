/*
 * Declares password update, profile image upload and agent tree loading; it shares
 * uploadProfileImage with ProfileImagePresenter without extending it.
 */
package com.elvovik.manage.agency.interfaces

import java.io.IOException
import org.json.JSONException

interface ProfilePresenter{
    fun updatePassword(oriPassword: String, newPassword: String, confirmPassowrd: String)
    @Throws(IOException::class)
    fun uploadProfileImage(imageInByte: ByteArray)
    @Throws(JSONException::class)
    fun getAgentTreeList()
}
