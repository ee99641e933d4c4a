/*
 * Declares CreateTargetToServer, which takes a single TargetYear and returns nothing.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.TargetYear

interface TargetCRUDPresenter {
    fun CreateTargetToServer(currentTargetYear: TargetYear)
}
