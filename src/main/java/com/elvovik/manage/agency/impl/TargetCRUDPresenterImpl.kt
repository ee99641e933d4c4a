/*
 * Sends one year of sales targets to a server and reports the result to a view.
 * TargetCRUDPresenterImpl holds a TargetCRUDView and drives it through each step: startLoading
 * first, then a JSON body built from the User singleton's session fields and the TargetYear rows,
 * then a Fuel POST. The response callback ends in one of three ways: loadFailed, a login dialog,
 * or loadComplete. The User singleton supplies the session values and the dialog helpers, so it
 * should be set up before a call.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.elvovik.manage.agency.interfaces.TargetCRUDPresenter
import com.elvovik.manage.agency.interfaces.TargetCRUDView
import com.elvovik.manage.agency.model.TargetYear
import com.elvovik.manage.agency.model.User

import org.json.JSONObject

/**
 * The view is kept for the presenter's lifetime. When a login prompt is needed, it is also checked
 * at run time for whether it is a Fragment or an AppCompatActivity.
 */
class TargetCRUDPresenterImpl(val view: TargetCRUDView): TargetCRUDPresenter{
    override fun CreateTargetToServer(currentTargetYear: TargetYear) {
        // Loading starts before the body is built. Only the success path without an invalid token
        // calls loadComplete; a failed request calls loadFailed.
        view.startLoading()
        val json = JSONObject()
        // If User.getInstance() returns null, the safe calls yield null. org.json's put with a
        // null value removes the key, so these fields are left out of the body instead of being
        // sent as null.
        json.put("company_id", User.getInstance()?.companyCode)
        json.put("token", User.getInstance()?.token)
        json.put("phone_type", "ANDROID")
        json.put("m_agent", User.getInstance()?.username)
        json.put("m_year", currentTargetYear.M_YEAR)

        // Rows of targetList map to fixed key prefixes by position: 0 afyp, 1 afyc, 2 fyp, 3 fyc,
        // 4 case, 5 hnp, 6 recruit. Fields m1 to m12 become suffixes _m_1 to _m_12, so row 2's m7
        // is sent as "fyp_m_7". The list needs at least seven rows. With fewer, indexing throws
        // before any request is made, after startLoading has already run. Rows past index 6 are
        // ignored.
        json.put("afyp_m_1", currentTargetYear.targetList[0].m1.toString())
        json.put("afyp_m_2", currentTargetYear.targetList[0].m2.toString())
        json.put("afyp_m_3", currentTargetYear.targetList[0].m3.toString())
        json.put("afyp_m_4", currentTargetYear.targetList[0].m4.toString())
        json.put("afyp_m_5", currentTargetYear.targetList[0].m5.toString())
        json.put("afyp_m_6", currentTargetYear.targetList[0].m6.toString())
        json.put("afyp_m_7", currentTargetYear.targetList[0].m7.toString())
        json.put("afyp_m_8", currentTargetYear.targetList[0].m8.toString())
        json.put("afyp_m_9", currentTargetYear.targetList[0].m9.toString())
        json.put("afyp_m_10", currentTargetYear.targetList[0].m10.toString())
        json.put("afyp_m_11", currentTargetYear.targetList[0].m11.toString())
        json.put("afyp_m_12", currentTargetYear.targetList[0].m12.toString())

        // Each value is sent as its toString text rather than as a JSON number, so the server
        // receives strings for every month.
        json.put("afyc_m_1", currentTargetYear.targetList[1].m1.toString())
        json.put("afyc_m_2", currentTargetYear.targetList[1].m2.toString())
        json.put("afyc_m_3", currentTargetYear.targetList[1].m3.toString())
        json.put("afyc_m_4", currentTargetYear.targetList[1].m4.toString())
        json.put("afyc_m_5", currentTargetYear.targetList[1].m5.toString())
        json.put("afyc_m_6", currentTargetYear.targetList[1].m6.toString())
        json.put("afyc_m_7", currentTargetYear.targetList[1].m7.toString())
        json.put("afyc_m_8", currentTargetYear.targetList[1].m8.toString())
        json.put("afyc_m_9", currentTargetYear.targetList[1].m9.toString())
        json.put("afyc_m_10", currentTargetYear.targetList[1].m10.toString())
        json.put("afyc_m_11", currentTargetYear.targetList[1].m11.toString())
        json.put("afyc_m_12", currentTargetYear.targetList[1].m12.toString())

        json.put("fyp_m_1", currentTargetYear.targetList[2].m1.toString())
        json.put("fyp_m_2", currentTargetYear.targetList[2].m2.toString())
        json.put("fyp_m_3", currentTargetYear.targetList[2].m3.toString())
        json.put("fyp_m_4", currentTargetYear.targetList[2].m4.toString())
        json.put("fyp_m_5", currentTargetYear.targetList[2].m5.toString())
        json.put("fyp_m_6", currentTargetYear.targetList[2].m6.toString())
        json.put("fyp_m_7", currentTargetYear.targetList[2].m7.toString())
        json.put("fyp_m_8", currentTargetYear.targetList[2].m8.toString())
        json.put("fyp_m_9", currentTargetYear.targetList[2].m9.toString())
        json.put("fyp_m_10", currentTargetYear.targetList[2].m10.toString())
        json.put("fyp_m_11", currentTargetYear.targetList[2].m11.toString())
        json.put("fyp_m_12", currentTargetYear.targetList[2].m12.toString())

        json.put("fyc_m_1", currentTargetYear.targetList[3].m1.toString())
        json.put("fyc_m_2", currentTargetYear.targetList[3].m2.toString())
        json.put("fyc_m_3", currentTargetYear.targetList[3].m3.toString())
        json.put("fyc_m_4", currentTargetYear.targetList[3].m4.toString())
        json.put("fyc_m_5", currentTargetYear.targetList[3].m5.toString())
        json.put("fyc_m_6", currentTargetYear.targetList[3].m6.toString())
        json.put("fyc_m_7", currentTargetYear.targetList[3].m7.toString())
        json.put("fyc_m_8", currentTargetYear.targetList[3].m8.toString())
        json.put("fyc_m_9", currentTargetYear.targetList[3].m9.toString())
        json.put("fyc_m_10", currentTargetYear.targetList[3].m10.toString())
        json.put("fyc_m_11", currentTargetYear.targetList[3].m11.toString())
        json.put("fyc_m_12", currentTargetYear.targetList[3].m12.toString())

        json.put("case_m_1", currentTargetYear.targetList[4].m1.toString())
        json.put("case_m_2", currentTargetYear.targetList[4].m2.toString())
        json.put("case_m_3", currentTargetYear.targetList[4].m3.toString())
        json.put("case_m_4", currentTargetYear.targetList[4].m4.toString())
        json.put("case_m_5", currentTargetYear.targetList[4].m5.toString())
        json.put("case_m_6", currentTargetYear.targetList[4].m6.toString())
        json.put("case_m_7", currentTargetYear.targetList[4].m7.toString())
        json.put("case_m_8", currentTargetYear.targetList[4].m8.toString())
        json.put("case_m_9", currentTargetYear.targetList[4].m9.toString())
        json.put("case_m_10", currentTargetYear.targetList[4].m10.toString())
        json.put("case_m_11", currentTargetYear.targetList[4].m11.toString())
        json.put("case_m_12", currentTargetYear.targetList[4].m12.toString())


        // Row 5 fills the hnp keys.
        json.put("hnp_m_1", currentTargetYear.targetList[5].m1.toString())
        json.put("hnp_m_2", currentTargetYear.targetList[5].m2.toString())
        json.put("hnp_m_3", currentTargetYear.targetList[5].m3.toString())
        json.put("hnp_m_4", currentTargetYear.targetList[5].m4.toString())
        json.put("hnp_m_5", currentTargetYear.targetList[5].m5.toString())
        json.put("hnp_m_6", currentTargetYear.targetList[5].m6.toString())
        json.put("hnp_m_7", currentTargetYear.targetList[5].m7.toString())
        json.put("hnp_m_8", currentTargetYear.targetList[5].m8.toString())
        json.put("hnp_m_9", currentTargetYear.targetList[5].m9.toString())
        json.put("hnp_m_10", currentTargetYear.targetList[5].m10.toString())
        json.put("hnp_m_11", currentTargetYear.targetList[5].m11.toString())
        json.put("hnp_m_12", currentTargetYear.targetList[5].m12.toString())

        // Row 6 is the last one read. The finished body holds 5 session fields plus 7 rows of 12
        // months, which is 89 keys in all.
        json.put("recruit_m_1", currentTargetYear.targetList[6].m1.toString())
        json.put("recruit_m_2", currentTargetYear.targetList[6].m2.toString())
        json.put("recruit_m_3", currentTargetYear.targetList[6].m3.toString())
        json.put("recruit_m_4", currentTargetYear.targetList[6].m4.toString())
        json.put("recruit_m_5", currentTargetYear.targetList[6].m5.toString())
        json.put("recruit_m_6", currentTargetYear.targetList[6].m6.toString())
        json.put("recruit_m_7", currentTargetYear.targetList[6].m7.toString())
        json.put("recruit_m_8", currentTargetYear.targetList[6].m8.toString())
        json.put("recruit_m_9", currentTargetYear.targetList[6].m9.toString())
        json.put("recruit_m_10", currentTargetYear.targetList[6].m10.toString())
        json.put("recruit_m_11", currentTargetYear.targetList[6].m11.toString())
        json.put("recruit_m_12", currentTargetYear.targetList[6].m12.toString())


        // The body is posted as raw JSON text. The outcome is handled only inside this callback,
        // so CreateTargetToServer returns before the server answers.
        Fuel.post("https://api.example/servlet/AMS_AddTarget").body(json.toString()).responseString { _, response, result ->

            when (result) {
                is Result.Failure -> {
                    // The generic failure notice is shown before loadFailed, so the view receives
                    // both signals for any failed request.
                    User.showRequestFailed(view)
                    view.loadFailed()
                }
                is Result.Success -> {
                    {


                        // This success block is a lambda invoked at once by the trailing
                        // parentheses. The flag starts false, so a successful response counts as
                        // valid unless the lookup below finds the token field.
                        var isInvalidToken = false

                        // the server marks an expired session with an "Invalid_Token" field
                        var dataString: String? = null
                        try {
                            // result.get() returns the response body text here, because this
                            // branch is only reached on Success.
                            dataString = result.get()
                            val obj = JSONObject(dataString)
                            // JSONObject's get throws when the key is missing, so the next line
                            // runs only if the field is present. Its value is never read, which
                            // means any value, even false, marks the token as invalid. A body that
                            // is not a JSON object also throws and leaves the flag false, so that
                            // case ends in loadComplete.
                            val obj_invalid_token = obj["Invalid_Token"]
                            isInvalidToken = true
                        }catch (e: Exception){
                        }




                        // On the invalid-token path, neither loadComplete nor loadFailed is called
                        // here. What the view shows next is left to the login dialog.
                        if(isInvalidToken){
                            // 彈出請登入介面
                            if(view is Fragment) {
                                // Fragment is checked before AppCompatActivity. A fragment with no
                                // context, for example once it is detached when the response
                                // arrives, shows no dialog.
                                var con = view.context
                                if (con != null) User.showRequestLoginDialog(con)
                            }else if (view is AppCompatActivity){
                                // The activity itself serves as the dialog's context. A view that
                                // is neither a Fragment nor an AppCompatActivity gets no dialog
                                // and no completion call.
                                User.showRequestLoginDialog(view)
                            }
                        }else{
                            // loadComplete is reached whenever the token field is absent, whatever
                            // else the response body contains.
                            view.loadComplete()
                        }

                    }()

                }
            }

        }
    }


}
