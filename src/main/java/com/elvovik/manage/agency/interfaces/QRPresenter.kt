/*
 * Declares checkQRValidity, which takes a user key string and returns nothing.
 */
package com.elvovik.manage.agency.interfaces

interface QRPresenter {
    fun checkQRValidity(userkey: String)
}
