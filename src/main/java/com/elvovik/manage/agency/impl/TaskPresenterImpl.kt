/*
 * Sends the task screens' requests to the server and stores the replies in static lists that
 * TaskFragment and TaskDetailActivity read. Each public method calls view.startLoading and builds
 * a JSON body or a form parameter list from the User singleton and the task. It posts that with
 * Fuel, and the callback looks for an "Invalid_Token" key: if the key is present it shows a login
 * dialog, otherwise it parses the reply. The two read methods refill the shared lists and call
 * loadComplete. The two write methods either close the Activity or chain into getTaskMemberList,
 * and they cast the view to Activity on success.
 */
package com.elvovik.manage.agency.impl

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.TaskDetailActivity
import com.elvovik.manage.agency.fragment.TaskFragment
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TaskPresenter
import com.elvovik.manage.agency.model.Attendee
import com.elvovik.manage.agency.model.Task
import com.elvovik.manage.agency.model.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * Presenter for the task screens. Every JSON request sets FuelManager's shared baseHeaders, so each
 * call must set its own Content-Type before sending; the uploads carry their multipart headers
 * themselves.
 */
class TaskPresenterImpl(val view: BaseView) : TaskPresenter {
    /**
     * Loads the user's tasks and splits them into TaskFragment's working and pending lists, sorted
     * by moment.
     */
    override fun getTaskList() {
        view.startLoading()
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type", "")
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        // The JSON text is posted as the raw body, not as encoded form pairs.
        Fuel.post("https://api.example/servlet/AMS_GetTaskList").body(json.toString()).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> {
                    // JSONObject.get throws when the key is absent, so isValid turns false only
                    // when "Invalid_Token" exists, whatever its value. Any exception in the try
                    // leaves isValid true.
                    var isValid = true
                    val response = result.get()
                    try {
                        JSONObject(response).get("Invalid_Token")
                        isValid = false
                    } catch (ignored: Exception) {
                    }
                    if (!isValid) {
                        // The login dialog needs a Context. A Fragment passes its context,
                        // asserted non-null, and an activity passes itself. A view of any other
                        // type gets no dialog.
                        if (view is Fragment) {
                            User.showRequestLoginDialog(view.context!!)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {
                        // The array is re-serialised with toString so Gson can map it. The
                        // anonymous TypeToken subclass keeps the generic ArrayList<Task> type at
                        // runtime.
                        val jsonArray = JSONObject(response).get("task_list")
                        val type = object : TypeToken<ArrayList<Task>>() {
                        }.type
                        val dataList = Gson().fromJson<ArrayList<Task>>(jsonArray.toString(), type)
                        // Ascending by m_TASK_MOMENT, so both lists below keep that order. For
                        // example, moments 3, 1, 2 become 1, 2, 3 before the split.
                        dataList.sortBy { it.m_TASK_MOMENT }
                        // Clearing first makes a repeated call replace the shared lists instead of
                        // appending to them.
                        TaskFragment.workingTaskList.clear()
                        TaskFragment.pendingTaskList.clear()
                        for (task in dataList) {
                            // Only an exact "Y" counts as working. "N", any other text or null
                            // goes to pending.
                            if (task.m_TASK_JOIN_FLAG == "Y") {
                                TaskFragment.workingTaskList.add(task)
                            } else {
                                TaskFragment.pendingTaskList.add(task)
                            }
                        }
                        // Only the temporary list is emptied. The Task objects stay referenced by
                        // the two static lists.
                        dataList.clear()
                        view.loadComplete()

                    }
                }
            }
        }

    }

    /**
     * Sends the task and its members under the given type. After a valid reply, "modify" returns
     * the task to the calling activity, and every type finishes the view as an Activity.
     */
    override fun CRUDTaskToServer(currentTask: Task, type: String) {
        view.startLoading()
        val members = arrayOfNulls<JSONObject>(currentTask.memberList.size)
        // The range starts at 0, so index and position are always equal and every array slot is
        // filled. An empty memberList gives the range 0..-1, which yields an empty JSON array.
        for ((index, position) in (0..currentTask.memberList.lastIndex).withIndex()) {
            val member = JSONObject()
            member.put("m_agent_key", currentTask.memberList[position].USERKEY)
            members[index] = member
        }
        // Each element is an object {"m_agent_key": USERKEY}, one per member in list order.
        val memberArray = JSONArray(members)
        println(memberArray)
        // These pairs are sent as multipart form fields, with the member array as one field next
        // to the task's key, title, description and moment.
        val param = listOf(
                "token" to User.getInstance().token,
                "type" to type,
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "task_members_list" to memberArray,

                "m_task_key" to currentTask.TID,
                "m_task_title" to currentTask.m_TASK_TITLE,
                "m_task_desc" to currentTask.m_TASK_DESC,
                "m_task_moment" to currentTask.m_TASK_MOMENT)

        // Built from the current time in milliseconds between "===" markers, so each call gets a
        // different value. It is then named in the Content-Type header below.
        val boundary = "===" + System.currentTimeMillis() + "==="

        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
                "Accept-Charset" to "UTF-8", "Connection" to "Keep-Alive", "Cache-Control" to "no-cache")

        // timeout is the connect limit and timeoutRead the read limit, both in milliseconds: 5 s
        // to connect, 50 s to wait for the reply.
        Fuel.upload("https://api.example/servlet/AMS_TaskHandler", method = Method.POST, parameters = param)
                .timeout(5000).timeoutRead(50000).header(headers).responseString { request, _, result ->
                    println("log = $request")
                    println("log = $result")
                    when (result) {
                        is Result.Failure -> {
                            // On failure this path calls loadFailed, while the read methods call
                            // loadComplete.
                            User.showRequestFailed(view)
                            view.loadFailed()
                        }
                        is Result.Success -> {
                            var isValid = true
                            try {
                                val response = result.get()
                                JSONObject(response).get("Invalid_Token")
                                isValid = false
                            } catch (ignored: Exception) {
                            }
                            if (!isValid) {
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                // The task goes back as the "task" extra with RESULT_OK, so Task
                                // must be a type that Intent.putExtra accepts.
                                if (type == "modify") {
                                    val intent = Intent()
                                    intent.putExtra("task", currentTask)
                                    (view as Activity).setResult(Activity.RESULT_OK, intent)
                                }
                                (view as Activity).finish()
                            }
                        }
                    }
                }
    }

    /**
     * Loads the attendees of one task and sorts them into TaskDetailActivity's four static lists.
     */
    override fun getTaskMemberList(taskId: String) {
        view.startLoading()
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("task_id", taskId)
        json.put("token", User.getInstance().token)
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://api.example/servlet/AMS_GetTaskMemberList").body(json.toString()).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    User.showRequestFailed(view)
                    view.loadComplete()
                }
                is Result.Success -> {
                    var isValid = true
                    val response = result.get()
                    try {
                        JSONObject(response).get("Invalid_Token")
                        isValid = false
                    } catch (ignored: Exception) {
                    }
                    if (!isValid) {
                        if (view is Fragment) {
                            User.showRequestLoginDialog(view.context!!)
                        } else if (view is AppCompatActivity) {
                            User.showRequestLoginDialog(view)
                        }
                    } else {
                        // Same re-serialise-then-Gson step as in getTaskList, here into Attendee
                        // objects.
                        val jsonArray = JSONObject(response).get("task_member_list")
                        val type = object : TypeToken<ArrayList<Attendee>>() {
                        }.type
                        val dataList = Gson().fromJson<ArrayList<Attendee>>(jsonArray.toString(), type)
                        // All four lists are emptied before the loop, so each attendee ends up in
                        // exactly one of them.
                        TaskDetailActivity.completeList.clear()
                        TaskDetailActivity.pendingList.clear()
                        TaskDetailActivity.joinedList.clear()
                        TaskDetailActivity.rejectedList.clear()
                        for (attendee in dataList) {
                            // Completion is checked before join status. An attendee with
                            // M_COMPLETE_STATUS "Y" and m_JOIN_STATUS "N" goes to completeList.
                            // Otherwise join "Y" means joined and an empty string means pending.
                            // Anything else, including "N" or null, means rejected.
                            if (attendee.M_COMPLETE_STATUS == "Y") {
                                TaskDetailActivity.completeList.add(attendee)
                            } else if (attendee.m_JOIN_STATUS == "Y") {
                                TaskDetailActivity.joinedList.add(attendee)
                            } else if (attendee.m_JOIN_STATUS == "") {
                                TaskDetailActivity.pendingList.add(attendee)
                            } else {
                                TaskDetailActivity.rejectedList.add(attendee)
                            }
                        }
                        view.loadComplete()
                    }
                }
            }
        }
    }

    /**
     * Sends the current user's join and completion flags for one task, then either closes the
     * screen or reloads the member list.
     */
    override fun submitTaskToServer(currentTask: Task) {
        view.startLoading()
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        val param = listOf(
                "company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "token" to User.getInstance().token,
                "task_id" to currentTask.TID,
                "join_flag" to currentTask.m_TASK_JOIN_FLAG,
                "complete_flag" to currentTask.m_TASK_COMPLETE_FLAG)
        // Same time-based boundary and headers as in CRUDTaskToServer.
        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
                "Accept-Charset" to "UTF-8", "Connection" to "Keep-Alive", "Cache-Control" to "no-cache")
        Fuel.upload("https://api.example/servlet/AMS_UpdateTaskMember", method = Method.POST, parameters = param)
                .timeout(5000).timeoutRead(50000).header(headers).responseString { request, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }
                        is Result.Success -> {
                            println(request)
                            println(result)

                            var isValid = true
                            try {
                                val response = result.get()
                                JSONObject(response).get("Invalid_Token")
                                isValid = false
                            } catch (ignored: Exception) {
                            }
                            if (!isValid) {
                                if (view is Fragment) {
                                    User.showRequestLoginDialog(view.context!!)
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                view.loadComplete()
                                // A join flag of "N" closes the Activity. Any other value calls
                                // getTaskMemberList, which starts loading again and refills
                                // TaskDetailActivity's lists with the new status.
                                if (currentTask.m_TASK_JOIN_FLAG == "N") {
                                    (view as Activity).finish()
                                } else {
                                    getTaskMemberList(currentTask.TID)
                                }
                            }

                        }
                    }
                }

    }
}
