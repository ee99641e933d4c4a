/*
 * Declares CRUDNewsToServer, which takes a News, its image bytes and a type string.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.News

interface NewsCRUDPresenter {
    fun CRUDNewsToServer(currentNews: News, imageInByte: ByteArray, type: String)
}
