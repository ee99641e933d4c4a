/*
 * Fetches file folders and file lists from a remote servlet API and uploads files to it, driving
 * the view through startLoading and loadComplete around each request. Each call builds a JSON
 * body, or a multipart form for uploads, from the credentials held by the User singleton and posts
 * it with Fuel; the response is handled later in an asynchronous callback. Every success path
 * first looks for an "Invalid_Token" key and, if it is there, shows a login dialog instead of
 * parsing. Parsed results land in shared state: the directoryList given at construction, or the
 * static photo and document lists on ListFileActivity, which the view reads once loadComplete is
 * called. A successful upload calls getFileList for the same group id to refresh those lists.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.ListFileActivity
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.FileCRUDView
import com.elvovik.manage.agency.interfaces.FilePresenter
import com.elvovik.manage.agency.model.Directory
import com.elvovik.manage.agency.model.File
import com.elvovik.manage.agency.model.User
import org.json.JSONObject
import java.io.FileOutputStream

/**
 * view is cast to FileCRUDView throughout uploadFileToServer, so uploads need a view implementing
 * that interface; directoryList is dereferenced with !! in getDirectoryList, so it must be
 * non-null before that method is used.
 */
class FilePresenterImpl(val view: BaseView, val directoryList: ArrayList<Directory>?):FilePresenter {

    /**
     * Posts company code, agent key and token; on success the contents of directoryList are
     * replaced by the Gson-decoded "file_folder_list" array.
     */
    override fun getDirectoryList() {
        view.startLoading()
        val jsonObject = JSONObject()
        jsonObject.put("company_id", User.getInstance().companyCode)
        jsonObject.put("agent_key", User.getInstance().username)
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("phone_type", "")
        Fuel.post("https://api.example/servlet/AMS_GetFileDirectoryGroupList").body(jsonObject.toString()).responseString { request, response, result ->
            when(result){
                is Result.Failure ->{
                    // A failed request is reported and ends the loading; the list stays as it was.
                    // The same applies to the other Failure branches.
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> try {
                    // A response carrying "Invalid_Token" means the session has expired
                    var isSuccess = true
                    try {
                        val json = result.get()
                        // JSONObject.get throws when "Invalid_Token" is absent, so reaching the
                        // next line means the key is present. A body that is not valid JSON also
                        // lands in the catch and is treated as success; the parse further down
                        // then throws, and the outer catch ends it like a failed request.
                        JSONObject(json).get("Invalid_Token")
                        isSuccess = false
                    } catch (e: Exception) {
                        isSuccess = true
                    }
                    // On this path only the login dialog is shown, and loadComplete is not called.
                    if(!isSuccess){
                        // The view is matched by its runtime type, so a view that is neither a
                        // Fragment nor an AppCompatActivity gets no dialog at all.
                        when (view) {
                            is Fragment -> {
                                // A fragment no longer attached when the response arrives has no
                                // context and shows no dialog.
                                view.context?.let { User.showRequestLoginDialog(it) }
                            }
                            is AppCompatActivity -> {
                                User.showRequestLoginDialog(view)
                            }
                        }
                    }else {
                        var expired = false;
                        try {
                            val json = result.get()
                            JSONObject(json).get("Invalid_Token")
                            expired = true;
                        } catch (e: Exception) {

                        }
                        if (expired) {
                            when (view) {
                                is Fragment -> {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                }
                                is AppCompatActivity -> {
                                    User.showRequestLoginDialog(view)
                                }
                            }
                        } else {
                            // The list is emptied before parsing, so if a later line throws
                            // (missing "file_folder_list" key, malformed array), the list stays
                            // empty and the outer catch reports the request as failed.
                            directoryList!!.clear()
                            val json = result.get()
                            val jsonObject = JSONObject(json)
                            val fileFolderList = jsonObject.get("file_folder_list")
                            // The anonymous TypeToken subclass keeps the generic element type at
                            // runtime, so Gson builds Directory objects rather than untyped maps.
                            val type = object : TypeToken<java.util.ArrayList<Directory>>() {}.type
                            val resultList: java.util.ArrayList<Directory> = Gson().fromJson(fileFolderList.toString(), type)
                            for (directory in resultList) {
                                directoryList.add(directory)
                            }
                            view.loadComplete()
                        }
                    }
                } catch (e: Exception) {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
            }
        }
    }

    /**
     * Requests every file of one group and splits the result into the photo and document lists
     * that ListFileActivity holds statically.
     */
    override fun getFileList(groupID: String) {
        view.startLoading()
        val jsonObject = JSONObject()
        jsonObject.put("company_id", User.getInstance().companyCode)
        jsonObject.put("group_id", groupID)
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("phone_type", "")
        Fuel.post("https://api.example/servlet/AMS_GetFileListByGroup").body(jsonObject.toString()).responseString { request, response, result ->
            when(result){
                is Result.Failure ->{
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> try {
                    var isSuccess = true
                    try {
                        val json = result.get()
                        JSONObject(json).get("Invalid_Token")
                        isSuccess = false
                    } catch (e: Exception) {
                        isSuccess = true
                    }
                    if(!isSuccess){
                        when (view) {
                            is Fragment -> {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            }
                            is AppCompatActivity -> {
                                User.showRequestLoginDialog(view)
                            }
                        }
                    }else {
                        val json = result.get()
                        val jsonObject = JSONObject(json)
                        val fileList = jsonObject.get("file_list")
                        val type = object : TypeToken<java.util.ArrayList<File>>() {}.type
                        val resultList: java.util.ArrayList<File> = Gson().fromJson(fileList.toString(), type)
                        // Sorting by M_SEND_TIME descending puts the greatest value first, so both
                        // lists come out newest-first; send times 3, 1, 2 end up ordered 3, 2, 1.
                        resultList.sortByDescending { it.M_SEND_TIME }
                        // Both lists are replaced, not merged. getChatFileList writes the same
                        // static lists, so whichever response is handled last decides their
                        // contents.
                        ListFileActivity.documentList.clear()
                        ListFileActivity.photoList.clear()
                        for (file in resultList) {
                            // A type of "P" goes to photos, and any other value goes to documents.
                            if (file.m_FILE_TYPE.equals("P"))
                                ListFileActivity.photoList.add(file)
                            else
                                ListFileActivity.documentList.add(file)
                        }
                        view.loadComplete()
                    }
                } catch (e: Exception) {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
            }
        }
    }

    /**
     * Tid is always sent as the message recipient. For a direct chat the group id is sent empty;
     * otherwise Tid is also sent as the group id.
     */
    override fun getChatFileList(Tid: String, isDirect: Boolean) {
        view.startLoading()
        val jsonObject = JSONObject()
        jsonObject.put("company_id", User.getInstance().companyCode)

        if(isDirect) jsonObject.put("m_group_id", "")
        else jsonObject.put("m_group_id", Tid)

        jsonObject.put("login_name", User.getInstance().username)
        jsonObject.put("m_message_to", Tid)
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("phone_type", "")
        Fuel.post("https://api.example/servlet/AMS_GetChatFile").body(jsonObject.toString()).responseString { request, response, result ->
            when(result){
                is Result.Failure ->{
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> try {
                    println("result = $result")
                    var isSuccess = true
                    try {
                        val json = result.get()
                        JSONObject(json).get("Invalid_Token")
                        isSuccess = false
                    } catch (e: Exception) {
                        isSuccess = true
                    }
                    if(!isSuccess){
                        when (view) {
                            is Fragment -> {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            }
                            is AppCompatActivity -> {
                                User.showRequestLoginDialog(view)
                            }
                        }
                    }else {
                        val json = result.get()
                        val jsonObject = JSONObject(json)
                        val fileList = jsonObject.get("file_list")
                        val type = object : TypeToken<java.util.ArrayList<File>>() {}.type
                        val resultList: java.util.ArrayList<File> = Gson().fromJson(fileList.toString(), type)
                        resultList.sortByDescending { it.M_SEND_TIME }
                        ListFileActivity.documentList.clear()
                        ListFileActivity.photoList.clear()
                        for (file in resultList) {
                            if (file.m_FILE_TYPE.equals("P"))
                                ListFileActivity.photoList.add(file)
                            // Unlike getFileList, only types "P" and "D" are kept, and a file of
                            // any other type is dropped from both lists.
                            if (file.m_FILE_TYPE.equals("D"))
                                ListFileActivity.documentList.add(file)
                        }
                        resultList.clear()
                        view.loadComplete()
                    }
                } catch (e: Exception) {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
            }
        }
    }

    /**
     * byteArrayList and fileNameList are paired by index, and the loop runs over fileNameList, so
     * byteArrayList needs at least as many entries. Empty lists give the empty range 0..-1, no
     * file parts are added, and the form fields are still posted.
     */
    override fun uploadFileToServer(byteArrayList: ArrayList<ByteArray>, fileNameList: ArrayList<String>, type: String, Tid: String, photoId: String, action:String) {
        (view as FileCRUDView).uploadFiles()
        val dataParts = ArrayList<FileDataPart>()
        // Write each file to the temp directory so it can be sent as a multipart part
        for (it in 0..(fileNameList.size-1)){
            // Each file is written under the given name in the JVM temp directory, so two entries
            // with the same name overwrite each other and only the later bytes are sent, once for
            // each entry.
            var file = java.io.File(System.getProperty("java.io.tmpdir"), fileNameList[it])
            val fOut = FileOutputStream(file)
            fOut.write(byteArrayList[it])
            dataParts.add(FileDataPart(file, name = "file"))
            // If the write throws, the exception leaves this method before any request is sent.
            fOut.close()
        }
        val token = User.getInstance().token
        val companyCode = User.getInstance().companyCode
        val userName = User.getInstance().username
        // The boundary comes from the current time in milliseconds; a clock reading of 12345 gives
        // "===12345===".
        val boundary = "===" + System.currentTimeMillis() + "==="
        // These headers go with this upload alone; later requests keep their own Content-Type.
        val headers = mapOf(
                "Content-Type" to "multipart/form-data; boundary=$boundary",
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")

        // The form fields travel next to the file parts: action goes in "type", the type argument
        // in "m_file_type", Tid in "m_group_id" and photoId in "m_file_id".
        Fuel.upload("https://api.example/servlet/AMS_FileHandler", Method.POST, listOf(
                        "token" to token,
                        "type" to "$action",
                        "company_id" to companyCode,
                        "m_file_desc" to "",
                        "m_file_type" to "$type",
                        "m_file_location" to "",
                        "m_status" to "Y",
                        "m_group_id" to "$Tid",
                        "m_sender_id" to "$userName",
                        "m_send_time" to "",
                        "m_file_id" to "$photoId"))
                .add(*dataParts.toTypedArray())
                .progress { writtenBytes, totalBytes ->
                    (view as FileCRUDView).uploading(((writtenBytes.toFloat()/totalBytes)*100).toInt()) }
                .header(headers)
                .timeout(5000)
                .timeoutRead(50000)
                .responseString { request, response, result ->
                    if (result is Result.Success) {
                        var isSuccess = true
                        try {
                            val json = result.get()
                            JSONObject(json).get("Invalid_Token")
                            isSuccess = false
                        } catch (e: Exception) {
                            isSuccess = true
                        }
                        if (!isSuccess) {
                            when (view) {
                                is Fragment -> {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                }
                                is AppCompatActivity -> {
                                    User.showRequestLoginDialog(view)
                                }
                            }
                        } else {
                            // The temp files are deleted only on this path, after a successful
                            // upload with a valid token. On failure or an expired session they
                            // remain in the temp directory.
                            for (item in dataParts){
                                item.file.delete()
                            }
                            dataParts.clear()
                            (view as FileCRUDView).uploadComplete()
                            // The refresh passes Tid as the group id, so the view goes through
                            // startLoading again and the static photo and document lists are
                            // rebuilt.
                            getFileList(Tid)
                        }
                    } else {
                        // A failed upload still ends with uploadComplete, so the view leaves its
                        // upload state even though nothing was stored.
                        User.showRequestFailed(view)
                        (view as FileCRUDView).uploadComplete()
                    }
                }
    }
}
