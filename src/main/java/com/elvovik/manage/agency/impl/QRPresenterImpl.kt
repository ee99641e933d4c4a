/*
 * Asks the server whether a scanned user key belongs to an existing user of the current company,
 * and reports the result to the QR view as QRsuccess or QRfailed.
 */
package com.elvovik.manage.agency.impl

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import com.elvovik.manage.agency.interfaces.QRPresenter
import com.elvovik.manage.agency.interfaces.QRView
import com.elvovik.manage.agency.model.User
import org.json.JSONObject

class QRPresenterImpl(val view: QRView) : QRPresenter {

    override fun checkQRValidity(userkey: String) {
        val credentials = JSONObject()

        credentials.put("company_id", User.getInstance().companyCode)
        credentials.put("userkey", userkey)

        // This sets the shared FuelManager base headers, which later Fuel requests also use.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")

        Fuel.post("https://x.example/servlet/AMS_GetSpecifyUserStatus").body(credentials.toString()).responseString { request, response, result ->

            when (result) {
                is Result.Failure -> {
                    // A failure is reported, and the scan ends as a failed one.
                    User.showRequestFailed(view)
                    view.QRfailed()
                }
                is Result.Success -> {
                    // A check_userexists of Y is success. Any other value, a missing key or a body
                    // that is not JSON leads to QRfailed, so each response ends in exactly one of
                    // the two view callbacks.
                    try {
                        val responseJson = JSONObject(result.get())
                        val result_retreive = responseJson["check_userexists"]
                        if (result_retreive == "Y")
                            view.QRsuccess()
                        else
                            view.QRfailed()
                    } catch (e: Exception){
                        view.QRfailed()
                    }

                }
            }
        }
    }
}
