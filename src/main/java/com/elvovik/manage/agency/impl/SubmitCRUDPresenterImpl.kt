/*
 * Sends a new submit record to the server and, once that post succeeds without a token error,
 * announces it to the case group over the web socket. createSubmitToServer posts the record's
 * fields as a form, along with the logged-in user's company code, token and username. Its response
 * callback checks for an expired session and then calls createSubmitMessage. That method wraps the
 * record's Gson JSON in a message and pushes it through the AgencyWebSocketService client. The
 * view gets startLoading at the start and loadFailed or loadComplete at the end.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.elvovik.manage.agency.interfaces.SubmitCRUDPresenter
import com.elvovik.manage.agency.interfaces.SubmitCRUDView
import com.elvovik.manage.agency.model.SubmitRecord
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import org.json.JSONObject

/**
 * Holds only the view it reports to; every request reads the session fields from the User
 * singleton at the moment it is built.
 */
class SubmitCRUDPresenterImpl(val view:SubmitCRUDView):SubmitCRUDPresenter {
    override fun fillInForm() {
        view.fillInForm()
    }
    override fun createSubmitToServer(currentSubmit:SubmitRecord) {
        view.startLoading()
        // Assigning baseHeaders replaces the header map on the shared FuelManager instance, so
        // this content type stays set for requests made after this one too.
        FuelManager.instance.baseHeaders= mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // m_agent is the logged-in username, not a field of the record; the other m_ pairs copy
        // the record's fields.
        val params = listOf("company_id" to User.getInstance().companyCode,
                "token" to User.getInstance().token,
                "phone_type" to "ANDROID",
                "m_agent" to User.getInstance().username,
                "m_year" to currentSubmit.M_YEAR,
                "m_month" to currentSubmit.M_MONTH,
                "m_afyp" to currentSubmit.m_AFYP,
                "m_afyc" to currentSubmit.m_AFYC,
                "m_fyp" to currentSubmit.m_FYP,
                "m_fyc" to currentSubmit.m_FYC,
                "m_case" to currentSubmit.m_CASE,
                "m_hnp" to currentSubmit.m_HNP,
                "m_recruit" to currentSubmit.m_RECRUIT,
                "m_remarks" to currentSubmit.m_REMARKS
                )
        Fuel.post("https://x.agencyportal.example/servlet/AMS_AddSubmit", params)
                .responseString {
                    request, _, result ->
                    println("result = $result")
                    when(result){
                        is Result.Success -> {
                            // A response carrying "Invalid_Token" means the session has expired
                            var isTokenValid = true
                            // The key's presence alone marks an expired token: get throws when the
                            // body is not a JSON object or lacks the key, and the empty catch then
                            // leaves isTokenValid true.
                            try {
                                val data = result.get()
                                JSONObject(data).get("Invalid_Token")
                                isTokenValid = false
                            }catch (e:Exception){
                            }
                            // With an expired token neither loadComplete nor loadFailed is called;
                            // the login dialog needs a Context, taken from the fragment or from
                            // the activity itself.
                            if (!isTokenValid){
                                if (view is Fragment){
                                    User.showRequestLoginDialog(view.context!!)
                                }
                                else if(view is AppCompatActivity){
                                    User.showRequestLoginDialog(view)
                                }
                            }
                            else {
                                // The socket message goes out only after the post succeeds with a
                                // valid token.
                                createSubmitMessage(currentSubmit)
                            }
                        }
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                    }
                }

    }
    override fun createSubmitMessage(currentSubmit: SubmitRecord) {
        // The whole record travels as a Gson JSON string nested inside M_MESSAGE_DTL of the outer
        // JSON object.
        val tmpSubmits = Gson().toJson(currentSubmit)
        val JsonData = JSONObject()
        JsonData.put("M_PROC_TYPE","message")
        JsonData.put("company_id",User.getInstance().companyCode)
        JsonData.put("M_MESSAGE_FROM",User.getInstance().username)
        JsonData.put("M_MESSAGE_TO","CASE_GROUP")
        JsonData.put("M_MESSAGE_FROM_DESC",User.getInstance().userDesc)
        JsonData.put("M_MESSAGE_DTL",tmpSubmits.toString())
        JsonData.put("M_GROUP_DIRECT_FLAG","G")
        JsonData.put("M_GROUP_ID","CASE_GROUP")
        JsonData.put("M_PROFILE_PIC",User.getInstance().profileImageUrl)
        JsonData.put("M_FILE_FLAG", "N")
        JsonData.put("M_FILE_TYPE", "S")
        JsonData.put("M_FILE_URL", "")
        JsonData.put("M_SENT_TIME","")
        JsonData.put("M_FILE ","")
        JsonData.put("token",User.getInstance().token)
        try
        {
            // If the socket client is null, !! throws; that and any send error land in the empty
            // catch, so loadComplete is skipped and nothing is reported to the view.
            AgencyWebSocketService.mWebSocketClient!!.send(JsonData.toString())
            view.loadComplete()
        }catch (e:Exception)
        {
        }
    }
}
