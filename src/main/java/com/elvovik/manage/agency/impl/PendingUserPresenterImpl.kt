/*
 * Loads the company's pending users and regular users from the server and refills the two lists
 * passed to the constructor in place, so the view reads them after its completion callback. Each
 * load calls startLoading, posts the company code and token from the User singleton as JSON, and
 * handles the reply in Fuel's callback. A reply carrying an Invalid_Token key shows the login
 * dialog instead. Any other reply is parsed with Gson, each Agent is tagged with its pending flag,
 * and loadPendingUserComplete or loadUserComplete is called.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.PendingUserPresenter
import com.elvovik.manage.agency.interfaces.PendingUserView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.User
import org.json.JSONObject

/**
 * The caller owns both lists and they are changed here, cleared and refilled inside the response
 * callback, so read them only after the matching completion callback.
 */
class PendingUserPresenterImpl(
    val view: PendingUserView,
    val pendingUserList: ArrayList<Agent>,
    val userList:ArrayList<Agent>
): PendingUserPresenter {
    override fun getPendingUserList(){
        view.startLoading()

        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("token", User.getInstance().token)
        // The request is asynchronous: this method returns at once and the lambda runs when a
        // response or error arrives.
        Fuel.post("https://server.example/servlet/AMS_GetPendingUserList").body(json.toString())
            .responseString { _, _, result ->
                if (result is Result.Failure) {
                    // action for failure.
                    User.showRequestFailed(view)
                    // Completion is signalled on network failure too, with the list left
                    // unchanged.
                    view.loadPendingUserComplete()
                } else if (result is Result.Success) {
                    //action for Success
                    var isPassTokenCheck = true
                    try{
                        // JSONObject.get throws when the key is absent, so reaching the next line
                        // means the server flagged the token; a reply without the key leaves
                        // isPassTokenCheck true.
                        JSONObject(result.get()).get("Invalid_Token")

                        isPassTokenCheck = false
                    }
                    catch(ex:Exception){

                    }

                    if(!isPassTokenCheck){
                        // The login dialog needs a Context: a Fragment gives one only while
                        // attached, and an Activity is one itself; no completion callback is made
                        // on this path.
                        if(view is Fragment) {
                            view.context?.let { User.showRequestLoginDialog(it) }
                        }
                        else if(view is AppCompatActivity){
                            User.showRequestLoginDialog(view)
                        }
                    }
                    else {
                        try{
                            val pendingUserListJson = JSONObject(result.get()).get("pending_user_list")
                            val stringData = pendingUserListJson.toString()
                            val gsonType = object : TypeToken<ArrayList<Agent>>() {}.type
                            // Clearing comes after the key lookup, so a reply without
                            // pending_user_list keeps the old contents.
                            pendingUserList.clear()

                            val arrayList:ArrayList<Agent> = Gson().fromJson(stringData, gsonType)
                            for (agent:Agent in arrayList){
                                // Pending entries get "Y", while getUserList tags its entries "N".
                                agent.M_IS_PENDING = "Y"
                                pendingUserList.add(agent)
                            }

                            arrayList.clear()


                            view.loadPendingUserComplete()
                        }
                        catch(ex:Exception){

                        }


                    }
                }
            }
    }

    override fun getUserList(){
        view.startLoading()

        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("token", User.getInstance().token)
        Fuel.post("https://server.example/servlet/AMS_GetUserList").body(json.toString())
            .responseString { _, _, result ->
                if (result is Result.Failure) {
                    // action for failure.
                    User.showRequestFailed(view)
                    view.loadUserComplete()
                } else if (result is Result.Success) {
                    //action for Success
                    var isPassTokenCheck = true
                    try{
                        JSONObject(result.get()).get("Invalid_Token")

                        isPassTokenCheck = false
                    }
                    catch(ex:Exception){

                    }

                    if(!isPassTokenCheck){
                        if(view is Fragment) {
                            view.context?.let { User.showRequestLoginDialog(it) }
                        }
                        else if(view is AppCompatActivity){
                            User.showRequestLoginDialog(view)
                        }
                    }
                    else {
                        try{
                            val userListJson = JSONObject(result.get()).get("user_list")
                            val stringData = userListJson.toString()
                            val gsonType = object : TypeToken<ArrayList<Agent>>() {}.type
                            userList.clear()

                            val arrayList:ArrayList<Agent> = Gson().fromJson(stringData, gsonType)
                            for (agent:Agent in arrayList){
                                agent.M_IS_PENDING = "N"
                                userList.add(agent)
                            }

                            arrayList.clear()
                            // Ascending by USERDESC, e.g. "Bob" before "Carl"; the pending list is
                            // not sorted.
                            userList.sortWith(compareBy( { it.USERDESC })
                            )
                            view.loadUserComplete()
                        }
                        catch(ex:Exception){

                        }
                    }
                }
            }
    }

    class CompareObjects {
        companion object : Comparator<Agent> {
            /**
             * When ACTIVE matches, the agent whose USERDESC compares lower goes first (-1); equal
             * descriptions also give 1.
             */
            override fun compare(a: Agent, b: Agent): Int =
                (a.ACTIVE == b.ACTIVE).let{
                    if (it) {
                        (a.USERDESC.compareTo(b.USERDESC)<0).let{
                            if(it){
                                -1
                            }
                            else{
                                1
                            }
                        }
                    }
                    else{
                        // When ACTIVE differs only a's value decides: "Y" versus "N" gives -1, and
                        // "N" versus "Y" gives 1.
                        when(a.ACTIVE == "Y"){
                            true->{
                               -1
                            }
                            else->{
                                1
                            }
                        }
                    }
                }
        }
    }
}
