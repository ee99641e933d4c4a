/*
 * Declares a single no-argument call, getAgentList, that returns nothing.
 */
package com.elvovik.manage.agency.interfaces

interface AgentPresenter {
    fun getAgentList()
}
