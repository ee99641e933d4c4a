/*
 * Declares login checking, server login and password request calls; only requestPassword omits the
 * password.
 */
package com.elvovik.manage.agency.interfaces

interface  LoginPresenter {
    fun checkLoginInfo(email: String, password: String, companyCode: String)
    fun loginToServer(email: String, password: String, companyCode: String)
    fun requestPassword(email: String, companyCode: String)
}
