/*
 * Declares server creation and message creation for a SubmitRecord, plus no-argument form filling.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.SubmitRecord

interface SubmitCRUDPresenter {
    fun createSubmitToServer(currentSubmit: SubmitRecord)
    fun createSubmitMessage(currentSubmit: SubmitRecord)
    fun fillInForm()
}
