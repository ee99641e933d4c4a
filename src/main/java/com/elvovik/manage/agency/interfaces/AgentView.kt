/*
 * Declares two view callbacks, startLoadingAgentList and agentLoadComplete, without extending
 * BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface AgentView {
    fun startLoadingAgentList()
    fun agentLoadComplete()
}
