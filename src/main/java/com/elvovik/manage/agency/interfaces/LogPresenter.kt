/*
 * Declares one no-argument call, getLogList, that returns nothing.
 */
package com.elvovik.manage.agency.interfaces

interface LogPresenter {
    fun getLogList()
}
