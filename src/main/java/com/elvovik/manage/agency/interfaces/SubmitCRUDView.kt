/*
 * Adds fillInForm and createSubmitObject, neither returning a value, to BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface SubmitCRUDView : BaseView {
    fun fillInForm()
    fun createSubmitObject()
}
