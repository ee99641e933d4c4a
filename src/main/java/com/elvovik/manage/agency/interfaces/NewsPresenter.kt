/*
 * Declares one no-argument call, getNewsList, that returns nothing.
 */
package com.elvovik.manage.agency.interfaces

interface NewsPresenter {
    fun getNewsList()
}
