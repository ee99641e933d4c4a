/*
 * Declares task CRUD by a type string, submission, listing, and member loading by task id.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.Task

interface TaskPresenter {
    fun CRUDTaskToServer(currentTask: Task, type: String)
    fun submitTaskToServer(currentTask: Task)
    fun getTaskList()
    fun getTaskMemberList(taskId: String)
}
