/*
 * Declares uploadProfileImage, which may throw IOException; ProfilePresenter repeats the same
 * signature.
 */
package com.elvovik.manage.agency.interfaces

import java.io.IOException

interface ProfileImagePresenter {
    @Throws(IOException::class)
    fun uploadProfileImage(imageInByte: ByteArray)
}
