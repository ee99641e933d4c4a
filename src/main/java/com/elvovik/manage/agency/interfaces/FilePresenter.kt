/*
 * Declares file upload, taking byte and name lists with type, group, photo and action strings,
 * plus file, directory and chat-file listing.
 */
package com.elvovik.manage.agency.interfaces

interface FilePresenter {
    fun uploadFileToServer(byteArrayList: ArrayList<ByteArray>, fileNameList: ArrayList<String>, type: String, groupId: String, photoId: String, action: String)
    fun getFileList(groupID: String)
    fun getDirectoryList()
    fun getChatFileList(messageTo: String, isDirect: Boolean)
}
