/*
 * Adds pending-list and submission completion callbacks to BaseView's loading contract.
 */
package com.elvovik.manage.agency.interfaces

interface ChatroomView : BaseView {
    fun loadPendingComplete()
    fun submitCompelte()
}
