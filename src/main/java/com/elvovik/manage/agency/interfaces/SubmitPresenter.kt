/*
 * Declares a month-year overview request and a list request by year and month strings.
 */
package com.elvovik.manage.agency.interfaces

interface SubmitPresenter{
    fun getSubmitMonthYearOverview()
    fun getSubmitList(year: String, month: String)
}
