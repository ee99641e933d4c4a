/*
 * Adds completion callbacks for creating and editing users to BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface UserManageView: BaseView {
    fun CreateUserComplete()
    fun EditUserComplete()
}
