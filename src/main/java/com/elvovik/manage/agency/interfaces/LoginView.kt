/*
 * Login screen callbacks; unlike most views here, it does not extend BaseView.
 */
package com.elvovik.manage.agency.interfaces

interface LoginView{
    fun showProgressBar()
    fun hideProgressBar()
    fun loginSuccess()
    fun loginFailed()
    fun invalidEmail()
    fun invalidPasswor()
    fun resentPasswordComplete()
}
