/*
 * Adds success and failure callbacks for the QR check to BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface QRView : BaseView {
    fun QRsuccess()
    fun QRfailed()
}
