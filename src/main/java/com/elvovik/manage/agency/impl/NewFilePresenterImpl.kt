/*
 * Loads a folder's file repository listing from a server and sends add or edit requests for files
 * and folders, reloading the listing after each accepted change. The caller-supplied fileList is
 * the shared state: getNewFileList empties and refills it in place, then signals the view through
 * loadComplete. Both upload methods end by calling getNewFileList with the same parentId, so a
 * successful change always refreshes that list. Each response is first checked for an
 * "Invalid_Token" field, and when it is present a login dialog is shown instead of processing the
 * data.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewFilePresenter
import com.elvovik.manage.agency.model.FileGroupPair
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.NewFile
import com.elvovik.manage.agency.model.User
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import org.json.JSONArray
import org.json.JSONObject

/**
 * fileList is mutated in place rather than replaced, so whoever holds the same list sees the new
 * contents once view.loadComplete is called.
 */
class NewFilePresenterImpl(val view: BaseView, val fileList: ArrayList<NewFile>) : NewFilePresenter {

    /**
     * Posts the user's company code, username, token and parent_id as a JSON body, then turns the
     * reply's file_library_list and file_library_group_id arrays into sorted NewFile objects with
     * their group ids attached.
     */
    override fun getNewFileList(parentId: String) {
        view.startLoading()

        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("userkey", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("parent_id", parentId)

        Fuel.post("https://x.elvovik.com/servlet/AMS_GetFileRepoLibrary")
            .body(json.toString())
            .responseString{ _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure loadComplete is still called so the view leaves its loading
                        // state.
                        User.showRequestFailed(view)
                        view.loadComplete()
                    }
                    is Result.Success -> {
                        val data = result.get()

                        // an expired session is reported through an "Invalid_Token" field
                        var validSession = true
                        try {
                            JSONObject(data).get("Invalid_Token")
                            validSession = false
                        } catch (e: Exception) {
                        }

                        if (!validSession) {
                            // A Fragment's context is null while it is detached, and in that case
                            // no dialog is shown.
                            if (view is Fragment) {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else {
                                // Any view that is not a Fragment must be an AppCompatActivity
                                // here, or this cast throws.
                                User.showRequestLoginDialog(view as AppCompatActivity)
                            }
                        } else {
                            val fileLibrary = JSONObject(data).get("file_library_list")

                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds NewFile objects instead of untyped maps.
                            val fileListType: Type = object : TypeToken<ArrayList<NewFile>>() {}.type
                            val fileResult: ArrayList<NewFile> = Gson().fromJson(fileLibrary.toString(), fileListType)

                            // The old entries are dropped before new ones are added, so the list
                            // never mixes two folders' contents.
                            fileList.clear()

                            fileResult.sortWith(CompareObjects)

                            val fileGroupLibrary = JSONObject(data).get("file_library_group_id")

                            val fileGroupListType: Type = object : TypeToken<ArrayList<FileGroupPair>>() {}.type
                            val fileGroupResult: ArrayList<FileGroupPair> = Gson().fromJson(fileGroupLibrary.toString(), fileGroupListType)

                            // Each file collects every group id whose M_REPO_ID equals its TID;
                            // for pairs (R1,G1), (R1,G2) and (R2,G1), the file with TID R1 gets G1
                            // and G2.
                            if (fileGroupResult.isNotEmpty()) {
                                for (newFile in fileResult) {
                                    for (pair in fileGroupResult){
                                        if (pair.M_REPO_ID == newFile.TID){
                                            newFile.groupIdList.add(pair.m_GROUP_ID)
                                        }
                                    }
                                }
                            }

                            for (newFile in fileResult) {
                                fileList.add(newFile)
                            }

                            // Only the temporary list is emptied; fileList still holds the same
                            // NewFile objects.
                            fileResult.clear()

                            view.loadComplete()
                        }
                    }
                }
            }
    }

    /**
     * byteArrayList and fileNameList are parallel by index, and file bytes are sent only when
     * action is "add"; any other action sends just the form fields.
     */
    override fun CRUDNewFileToServer(byteArrayList: ArrayList<ByteArray>, fileNameList: ArrayList<String>, groupList: ArrayList<Group>, type: String, parentId: String, action: String, activity: Activity, tid: String) {
        // The dialog cannot be cancelled, so it stays up until the response callback dismisses it.
        val downloadingDialog = AlertDialog.Builder(activity).setCancelable(false).create()
        val li = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = li.inflate(R.layout.layout_dialog_downloading, null)

        downloadingDialog.setView(dialogView)

        dialogView.findViewById<TextView>(R.id.downloading)?.text = activity.resources.getString(R.string.uploading)

        downloadingDialog.show()

        val partList = ArrayList<FileDataPart>()

        if (action == "add"){
            for (i in fileNameList.indices) {
                // Files go to the JVM temp directory under their own names, so two entries with
                // the same name write to the same file.
                val file = File(System.getProperty("java.io.tmpdir"), fileNameList[i])
                val fos = FileOutputStream(file)

                fos.write(byteArrayList[i])

                // Every part uses the field name "file", so several files are sent under one
                // repeated field.
                partList.add(FileDataPart(file, name = "file"))

                // The stream is closed after the part is created; the part refers to the file on
                // disk, which is read when the upload runs.
                fos.close()
            }
        }

        val groupIdArray = JSONArray(groupList.map { it.TID }.toTypedArray())

        // m_type_desc takes the first file name, or an empty string when no names are given; m_seq
        // is always 10 and m_repo_id always empty.
        val dataList = listOf(
            "token" to User.getInstance().token,
            "type" to action,
            "company_id" to User.getInstance().companyCode,
            "m_file_repo_key" to tid,
            "m_parent_id" to parentId,
            "m_type_cate" to type,
            "m_type_desc" to if (fileNameList.isNotEmpty()) fileNameList[0] else "",
            "m_seq" to 10,
            "m_repo_id" to "",
            "file_repo_group_list" to groupIdArray
        )

        // For a clock value of 12345 milliseconds the boundary is "===12345===".
        val boundary: String =  "===" + System.currentTimeMillis() + "==="

        // These headers go with this upload alone; later requests keep their own Content-Type.
        val headers = mapOf(
            Pair("Content-Type","multipart/form-data; boundary=$boundary"),
            Pair("Accept-Charset","UTF-8"),
            Pair("Connection", "Keep-Alive"),
            Pair("Cache-Control", "no-cache")
        )

        // The progress callback turns bytes into a percentage, so 512 of 2048 bytes sets the bar
        // to 25.
        Fuel.upload("https://x.elvovik.com/servlet/AMS_FileRepoHandler", method = Method.POST, parameters = dataList)
            .add(*partList.toTypedArray())
            .progress { readBytes, totalBytes ->
                val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                // The dialog's findViewById returns null if the layout has no progress view, and
                // the update is then skipped.
                downloadingDialog.findViewById<ProgressBar>(R.id.progress)?.progress = progress.toInt()
            }
            .header(headers)
            .timeout(5000)
            .timeoutRead(50000)
            .responseString { request, _, result ->
                println("log = $request")
                println("log = $result")
                when (result) {
                    is Result.Failure -> {
                        // On failure only the dialog is dismissed; the temp files and the caller's
                        // lists are left as they were.
                        downloadingDialog.dismiss()
                    }
                    is Result.Success -> {
                        downloadingDialog.dismiss()

                        val data = result.get()

                        // an expired session is reported through an "Invalid_Token" field
                        var validSession = true
                        try {
                            JSONObject(data).get("Invalid_Token")
                            validSession = false
                        } catch (e: Exception) {
                        }

                        if (!validSession) {
                            if (view is Fragment) {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else if (view is AppCompatActivity) {
                                User.showRequestLoginDialog(view)
                            }
                        } else {
                            // Temp files are deleted only after a successful reply with a valid
                            // session.
                            for (part in partList) {
                                part.file.delete()
                            }

                            partList.clear()
                            // These are the caller's own lists, so the caller sees them emptied
                            // after the upload is accepted.
                            byteArrayList.clear()
                            fileNameList.clear()

                            // Reloading calls view.startLoading again and refills fileList for the
                            // same folder.
                            getNewFileList(parentId)
                        }
                    }
                }
            }
    }

    /**
     * Sends only form fields, with m_type_cate fixed to "F" and the folder name as m_type_desc,
     * using the same groups, action and key handling as the file upload.
     */
    override fun CRUDNewFolderToServer(groupList: ArrayList<Group>, parentId: String, action: String, activity: Activity, tid: String, name: String) {
        val downloadingDialog = AlertDialog.Builder(activity).setCancelable(false).create()
        val li = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = li.inflate(R.layout.layout_dialog_downloading, null)

        downloadingDialog.setView(dialogView)

        dialogView.findViewById<TextView>(R.id.downloading)?.text = activity.resources.getString(R.string.uploading)

        downloadingDialog.show()

        val groupIdArray = JSONArray(groupList.map { it.TID }.toTypedArray())

        val dataList = listOf(
            "token" to User.getInstance().token,
            "type" to action,
            "company_id" to User.getInstance().companyCode,
            "m_file_repo_key" to tid,
            "m_parent_id" to parentId,
            "m_type_cate" to "F",
            "m_type_desc" to name,
            "m_seq" to 10,
            "m_repo_id" to "",
            "file_repo_group_list" to groupIdArray
        )

        val boundary: String =  "===" + System.currentTimeMillis() + "==="

        // These headers go with this upload alone; later requests keep their own Content-Type.
        val headers = mapOf(
            Pair("Content-Type","multipart/form-data; boundary=$boundary"),
            Pair("Accept-Charset","UTF-8"),
            Pair("Connection", "Keep-Alive"),
            Pair("Cache-Control", "no-cache")
        )

        // No data parts are added, so the multipart body carries only the fields in dataList.
        Fuel.upload("https://x.elvovik.com/servlet/AMS_FileRepoFolderHandler", method = Method.POST, parameters = dataList)
            .progress { readBytes, totalBytes ->
                val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                downloadingDialog.findViewById<ProgressBar>(R.id.progress)?.progress = progress.toInt()
            }
            .header(headers)
            .timeout(5000)
            .timeoutRead(50000)
            .responseString { request, _, result ->
                println("log = $request")
                println("log = $result")
                when (result) {
                    is Result.Failure -> {
                        downloadingDialog.dismiss()
                    }
                    is Result.Success -> {
                        downloadingDialog.dismiss()

                        val data = result.get()

                        // an expired session is reported through an "Invalid_Token" field
                        var validSession = true
                        try {
                            JSONObject(data).get("Invalid_Token")
                            validSession = false
                        } catch (e: Exception) {
                        }

                        if (!validSession) {
                            if (view is Fragment) {
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else if (view is AppCompatActivity) {
                                User.showRequestLoginDialog(view)
                            }
                        } else {
                            // The folder listing is reloaded only when the session is still valid.
                            getNewFileList(parentId)
                        }
                    }
                }
            }
    }

    /**
     * For two items of the same category the descriptions decide the order, and equal descriptions
     * give 1, never 0. Otherwise a "P" item on the left gives 1, then an "F" on either side goes
     * first, and any other pair gives -1. For example, "D" before "P" gives -1 and "F" before "D"
     * gives -1.
     */
    class CompareObjects {
        // folders ("F") first, "P" entries last, then by description
        companion object : Comparator<NewFile> {
            override fun compare(a: NewFile, b: NewFile): Int = when {
                a.m_TYPE_CATE == b.m_TYPE_CATE -> if (a.M_TYPE_DESC < b.M_TYPE_DESC) -1 else 1
                a.m_TYPE_CATE == "P" -> 1
                a.m_TYPE_CATE == "F" -> -1
                b.m_TYPE_CATE == "F" -> 1
                else -> -1
            }
        }
    }
}
