/*
 * Declares three presenter calls for award years, award lists and bulk SubAward submission, each
 * returning Unit.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.SubAward

interface AwardPresenter {
    fun getAwardYearList()
    fun getAwardList(year: String, isSubList: Boolean)
    fun CRUDAwardToServer(subAwardList: ArrayList<SubAward>)
}
