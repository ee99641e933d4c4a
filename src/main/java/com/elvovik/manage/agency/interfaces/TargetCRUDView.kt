/*
 * Adds only fillInForm to the loading callbacks inherited from BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface TargetCRUDView : BaseView{
    fun fillInForm()
}
