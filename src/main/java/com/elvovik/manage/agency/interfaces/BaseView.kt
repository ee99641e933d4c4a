package com.elvovik.manage.agency.interfaces

/**
 * Loading start and completion callbacks that every other view interface inherits.
 */
interface BaseView {
    fun startLoading()

    fun loadComplete()

    /**
     * A request failed: the view ends its loading state and keeps what it shows. A view that shows
     * no loading state keeps this empty default.
     */
    fun loadFailed() {}
}
