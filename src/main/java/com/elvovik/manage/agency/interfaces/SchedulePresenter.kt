/*
 * Declares schedule listing and CRUDScheduleToServer, which takes a Schedule and a type string.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.Schedule

interface SchedulePresenter {
    fun getScheduleList()
    fun CRUDScheduleToServer(schedule: Schedule, type: String)
}
