package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.AgentPresenter
import com.elvovik.manage.agency.interfaces.AgentView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.User
import org.json.JSONObject

class AgentPresenterImpl(val view: AgentView): AgentPresenter {

    override fun getAgentList() {
        view.startLoadingAgentList()
        val requestJson = JSONObject()
        requestJson.put("company_id", User.getInstance().companyCode)
        requestJson.put("token", User.getInstance().token)
        requestJson.put("security_gp", User.getInstance().securityKey)
        requestJson.put("login_user", User.getInstance().username)
        Fuel.post("https://x.manage-host.example/servlet/AMS_GetAgentList")
                .body(requestJson.toString())
                .responseString { request, response, result ->
                    when (result) {
                    is Result.Failure -> {
                        // A failed request is reported, and the view finishes loading with the
                        // agents it already had.
                        User.showRequestFailed(view)
                        view.agentLoadComplete()
                    }
                    is Result.Success -> {
                        val data = result.get()
                        // The token counts as expired when the reply carries an "Invalid_Token" field
                        var expired = true
                        try {
                            // Only the presence of the key matters; a non-JSON reply also throws
                            // here and so counts as not expired.
                            JSONObject(data).get("Invalid_Token")
                        } catch(e: Exception) {
                            expired = false
                        }
                        if(expired) {
                            if(view is Fragment) {
                                // No dialog once the fragment is no longer attached when the reply
                                // arrives.
                                view.context?.let { User.showRequestLoginDialog(it) }
                            } else if(view is AppCompatActivity) {
                                User.showRequestLoginDialog(view)
                            }
                        } else {
                            try {
                                var agentList = JSONObject(data).get("agent_list")
                                val recordListType = object: TypeToken<ArrayList<Agent>>() {}.type
                                User.getInstance().agentList = Gson().fromJson(agentList.toString(), recordListType)
                                // Sorting is case-insensitive by name; an agent with a null
                                // USERDESC throws, which the catch below swallows, so
                                // agentLoadComplete is skipped.
                                User.getInstance().agentList.sortBy { it.USERDESC!!.toUpperCase() }
                                for(agent in User.getInstance().agentList) {
                                    // If several agents carry the CHATBOT key, the last one in
                                    // sorted order sets the picture.
                                    if(agent.SECURITYKEY=="CHATBOT") User.getInstance().chatbotprofileImageUrl = agent.m_PROFILE_PIC
                                }
                                // The view is told only when the list is read; on a swallowed
                                // error it stays in its loading state.
                                view.agentLoadComplete()
                            } catch(e: Exception) {
                                // Malformed agent list replies are ignored
                            }
                        }
                    }
                }
            }
    }
}
