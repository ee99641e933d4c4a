package com.elvovik.manage.agency.interfaces

/**
 * Loading start and completion callbacks that every other view interface inherits.
 */
interface BaseView {
    fun startLoading()

    fun loadComplete()
}
