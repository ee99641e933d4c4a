/*
 * Declares listing by parent id and CRUD calls for files and folders. Each CRUD call takes a list
 * of groups, an action, an android Activity and a tid.
 */
package com.elvovik.manage.agency.interfaces

import android.app.Activity

import com.elvovik.manage.agency.model.Group

interface NewFilePresenter {
    fun getNewFileList(parentId: String)
    fun CRUDNewFileToServer(byteArrayList: ArrayList<ByteArray>, fileNameList: ArrayList<String>, groupList: ArrayList<Group>, type: String, parentId: String, action: String, activity: Activity, tid: String)
    fun CRUDNewFolderToServer(groupList: ArrayList<Group>, parentId: String, action: String, activity: Activity, tid: String, name: String)
}
