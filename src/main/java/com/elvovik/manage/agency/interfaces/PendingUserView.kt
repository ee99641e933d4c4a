/*
 * Adds completion callbacks for the pending-user and user lists to BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface PendingUserView : BaseView{
    fun loadPendingUserComplete()
    fun loadUserComplete()
}
