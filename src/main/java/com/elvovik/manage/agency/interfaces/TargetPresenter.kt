/*
 * Declares one no-argument call, getTargetList, that returns nothing.
 */
package com.elvovik.manage.agency.interfaces

interface TargetPresenter{
    fun getTargetList()
}
