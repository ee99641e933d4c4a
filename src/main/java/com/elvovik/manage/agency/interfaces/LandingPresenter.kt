/*
 * Adds landing and sub-member production queries, each taking the same five filter strings, to
 * sendChatMessage.
 */
package com.elvovik.manage.agency.interfaces

interface LandingPresenter: ChatBasePresenter {
    fun getLandingInfo(year: String, month: String, prodType: String, groupType: String, yearlyMonthlyType: String)
    fun getSubMemberProductionList(year: String, month: String, prodType: String, groupType: String, yearlyMonthlyType: String)
}
