/*
 * Uploads a profile picture as a multipart POST and stores the returned URL on the User singleton.
 * The bytes are written to a temporary file sent as the part named file, along with company code,
 * login name and token fields. A reply with an Invalid_Token key shows the login dialog; otherwise
 * the temp file is deleted, profileImageUrl is set and loadComplete fires for a non-empty URL.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.ProfileImagePresenter
import com.elvovik.manage.agency.model.User
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ProfileImagePresenterImpl(
    val view: BaseView
): ProfileImagePresenter {

    /**
     * IOException can come from creating or writing the temp file, before any request is sent.
     */
    @Throws(IOException::class)
    override fun uploadProfileImage(imageInByte: ByteArray){
        view.startLoading()

        val dataList = ArrayList<FileDataPart>()
        // A null directory uses the default temp directory; the file is deleted only on the
        // success path.
        val tempFile = File.createTempFile("upload", ".png",  null)
        val outputStream = FileOutputStream(tempFile)
        outputStream.write(imageInByte)
        dataList.add(FileDataPart(tempFile, name = "file"))
        outputStream.close()

        val list = listOf<Pair<String, Any?>>(
            "company_id" to User.getInstance().companyCode,
            "login_name" to User.getInstance().username ,
            "token" to User.getInstance().token
        )

        // The boundary embeds the current time in milliseconds, so it differs per call.
        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=" + boundary,
            "Accept-Charset" to "UTF-8",
            "Connection" to "Keep-Alive",
            "Cache-Control" to "no-cache")
        // Fuel timeouts are in milliseconds: 5 s to connect, 50 s to read the reply.
        Fuel.upload("https://server.example/servlet/AMS_ProfilePicHandler", Method.POST, list)
            .add(*dataList.toTypedArray())
            .timeout(5000)
            .timeoutRead(50000)
            .header(headers)
            .responseString { _, _, result ->
                if (result is Result.Failure) {
                    // action for failure.
                    User.showRequestFailed(view)
                } else if (result is Result.Success) {
                    //action for Success
                    var isPassTokenCheck = true
                    try{
                        val resultData = result.get()
                        JSONObject(resultData).get("Invalid_Token")

                        isPassTokenCheck = false
                    }
                    catch(ex:Exception){

                    }

                    if(!isPassTokenCheck){
                        if(view is Fragment) {
                            // The !! throws if the fragment is detached when the reply arrives.
                            User.showRequestLoginDialog(view.context!!)
                        }
                        else if(view is AppCompatActivity){
                            User.showRequestLoginDialog(view)
                        }
                    }
                    else {
                        for (file in dataList) {
                            file.file.delete()
                        }
                        // This is the same file already deleted in the loop, so this call has
                        // nothing left to remove.
                        tempFile.delete()
                        dataList.clear()

                        User.getInstance().profileImageUrl =
                            JSONObject(result.get()).get("profile_pic_url").toString()

                        // An empty URL still overwrites profileImageUrl, but the view gets no
                        // callback.
                        User.getInstance().profileImageUrl.takeIf { url -> url != "" }?.run {
                            view.loadComplete()
                        }
                    }
                }
            }
    }
}
