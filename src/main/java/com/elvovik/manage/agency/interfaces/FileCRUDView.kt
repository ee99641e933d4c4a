/*
 * Upload view callbacks over BaseView; uploading receives progress as an Int.
 */
package com.elvovik.manage.agency.interfaces

interface FileCRUDView : BaseView {
    fun uploadFiles()

    fun uploadComplete()

    fun uploading(progress: Int)
}
