/*
 * Uploads a news item's fields and an optional PNG image to the news handler as one multipart
 * POST, then reports the outcome through the BaseView. The image bytes are written to a temp file,
 * which becomes a "file" part only when the array is non-empty. The text fields go as form
 * parameters, together with the token and company code from the User singleton. The callback first
 * checks the reply for an "Invalid_Token" key to decide whether to ask for a new login. Otherwise
 * it deletes the temp file and finishes the activity, handing the edited news back when the call
 * was a "modify".
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewsCRUDPresenter
import com.elvovik.manage.agency.model.News
import com.elvovik.manage.agency.model.User
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

class NewsCRUDPresenterImpl(val view: BaseView) : NewsCRUDPresenter {
    /**
     * The type string is sent to the server as "type" and also picks the ending: "modify" returns
     * the edited news with RESULT_OK, and any other value only finishes the activity.
     */
    override fun CRUDNewsToServer(currentNews: News, imageInByte: ByteArray, type: String) {
        view.startLoading()

        val file = File.createTempFile("upload", ".png", null)
        val fo = FileOutputStream(file)
        fo.write(imageInByte)

        val dataParts = arrayListOf<FileDataPart>() //data for uploading multiple attached file
        // An empty byte array means there is no image, so the request carries only form fields,
        // although the temp file was still created above.
        if (imageInByte.isNotEmpty()) {
            dataParts.add(FileDataPart(file, name = "file"))
        }

        fo.close()

        var parameters = listOf(
                "token" to User.getInstance().token,
                "company_id" to User.getInstance().companyCode,
                "m_news_key" to currentNews.TID,
                "m_title" to currentNews.M_TITLE,
                "m_desc" to currentNews.M_DESC,
                "m_link" to "",
                "m_submit_month" to currentNews.M_SUBMIT_MONTH,
                "m_period" to currentNews.M_PERIOD,
                "type" to type)

        // The boundary separates the parts of the multipart body; it is the current time in
        // milliseconds wrapped in "===" markers.
        val boundary = "===" + System.currentTimeMillis() + "==="

        // These headers go with this upload alone; later requests keep their own Content-Type.
        val headers = mapOf(
                "Content-Type" to "multipart/form-data; boundary=" + boundary,
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache")

        // The upload allows 5000 ms to connect but 50000 ms to read.
        Fuel.upload("https://x.agency-server.example/servlet/AMS_NewsHandler", Method.POST, parameters)
                .add(*dataParts.toTypedArray())
                .header(headers)
                .timeout(5000)
                .timeoutRead(50000)
                .responseString { request, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                        is Result.Success -> {
                            // a response carrying "Invalid_Token" means the session has expired
                            var isToken = true
                            // If the body is not JSON, JSONObject throws, and if the key is
                            // absent, get throws; either way isToken stays true and the reply
                            // counts as valid. Only a present key reaches the next assignment.
                            try {
                                val data = result.get()
                                val jsonObj = JSONObject(data)
                                jsonObj.get("Invalid_Token")
                                isToken = false
                            }catch (e:Exception){
                            }

                            if (!isToken){
                                // A Fragment view has to lend its host context to the dialog,
                                // while an activity view is passed directly.
                                if(view is Fragment) {
                                    val context = view.context!!
                                    User.showRequestLoginDialog(context)
                                }
                                else if(view is AppCompatActivity)
                                    User.showRequestLoginDialog(view)
                            } else {
                                // dataParts holds at most the one part that wraps file, so both
                                // deletes target the same file; File.delete returns false rather
                                // than throwing on the second call.
                                dataParts.forEach { dataPart ->
                                    dataPart.file.delete() // remember to delete the temp file
                                }
                                file.delete()
                                dataParts.clear()

                                view.loadComplete()

                                if(type == "modify"){
                                    val intent= Intent()
                                    // The server's m_link replaces the local value only when it is
                                    // non-empty; a reply of "" keeps the current M_LINK.
                                    if(JSONObject(result.value).get("m_link").toString().length>0)
                                        currentNews.M_LINK = JSONObject(result.value).get("m_link").toString()
                                    // The edited item goes back as the "news" extra, so the
                                    // calling activity can read it in its result.
                                    intent.putExtra("news",currentNews)
                                    (view as Activity).setResult(Activity.RESULT_OK,intent)
                                    (view as Activity).finish()
                                } else {
                                    (view as Activity).finish()
                                }
                            }



                        }
                    }
                }

    }
}
