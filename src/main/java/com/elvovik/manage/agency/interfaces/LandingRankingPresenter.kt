/*
 * Declares getRankingList with the same five filter strings that LandingPresenter uses.
 */
package com.elvovik.manage.agency.interfaces

interface LandingRankingPresenter {
    fun getRankingList(year: String, month: String, prodType: String, groupType: String, yearlyMonthlyType: String)
}
