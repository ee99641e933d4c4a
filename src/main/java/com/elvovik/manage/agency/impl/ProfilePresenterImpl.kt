/*
 * Loads the agent hierarchy, uploads a profile picture and changes the password, each with one
 * HTTP POST whose answer arrives in a callback. Loading the tree refills the shared list from the
 * server and then rebuilds the caller's tree from it. The entry whose AGENT_KEY equals the
 * logged-in username becomes the root, and addChilren attaches the descendants recursively while
 * totalling ProfileFragment.count. In the tree load and the upload, any response carrying an
 * Invalid_Token key shows a login dialog on whichever of Fragment or AppCompatActivity the view
 * is. Otherwise results reach the view through loadComplete, loadProfileImage and the
 * updatePassword callbacks.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.fragment.ProfileFragment
import com.elvovik.manage.agency.interfaces.LogoutView
import com.elvovik.manage.agency.interfaces.ProfilePresenter
import com.elvovik.manage.agency.model.AgentTreeNode
import com.elvovik.manage.agency.model.User
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import tellh.com.recyclertreeview_lib.LayoutItemType
import tellh.com.recyclertreeview_lib.TreeNode

/**
 * view, tree and list come from the caller, and getAgentTreeList clears and refills list and tree
 * in place, so anyone holding those same objects sees the new data.
 */
class ProfilePresenterImpl(
        val view: LogoutView, val tree: MutableList<TreeNode<*>>,
        val list: ArrayList<AgentTreeNode>) : ProfilePresenter {
    override fun getAgentTreeList() {
        // The credentials are read from the User singleton, so its company code, token and
        // username must be set before this is called.
        val credentials = JSONObject()
        credentials.put("company_id", User.getInstance().companyCode)
        credentials.put("token", User.getInstance().token)
        credentials.put("phone_type", "")
        credentials.put("login_name", User.getInstance().username)
        // baseHeaders belongs to the shared FuelManager instance, so this content type also
        // applies to later Fuel requests, not just this one.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")


        Fuel.post("https://x.example/servlet/AMS_GetTreeList")
                .body(credentials.toString())
                .responseString { request, response, result ->

                    when (result) {
                        is Result.Failure -> {
                            // A failure is reported; the tree stays as it was.
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            val data = result.get()

                            var isTokenValid = true

                            // JSONObject.get throws when a key is absent, so isTokenValid becomes
                            // false only when the body parses and carries Invalid_Token; the value
                            // itself is never read. A body that is not JSON leaves isTokenValid
                            // true.
                            try {
                                val responseJson = JSONObject(result.get())
                                val getLoginStatus = responseJson["Invalid_Token"]
                                isTokenValid = false
                            } catch (e: Exception) {
                            }

                            // An Invalid_Token field means the user has to log in again
                            if (!isTokenValid) {
                                // The dialog needs an Android context. A fragment supplies its
                                // own, and when that is null nothing is shown; an activity passes
                                // itself.
                                if (view is Fragment) {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                val responseJson = JSONObject(data)
                                val agentTreeList = responseJson["agent_tree_list"]
                                val gson = Gson()
                                val listType = object : TypeToken<ArrayList<AgentTreeNode>>() {

                                }.type
                                // agent_tree_list is turned back into text and parsed by Gson into
                                // a typed list; the anonymous TypeToken keeps the element type
                                // AgentTreeNode, which erasure would otherwise drop.
                                val agentTreeListData = gson.fromJson<ArrayList<AgentTreeNode>>(agentTreeList.toString(), listType)

                                // Starts at 1 for the root; addChilren then adds each node's
                                // direct child count, so the total becomes the number of nodes in
                                // the built tree.
                                ProfileFragment.count = 1

                                // list is emptied before it is refilled, so entries from an
                                // earlier load never mix with these.
                                list.clear()

                                for (data in agentTreeListData) {
                                    println(data)
                                    list.add(data)
                                }

                                agentTreeListData.clear()

                                // The tree is rebuilt from scratch. Every entry whose AGENT_KEY
                                // matches the username is added as a top-level node, but only the
                                // first one, tree[0], receives children.
                                tree.clear()

                                for (node in list) {
                                    val treeNode = TreeNode(node as LayoutItemType)
                                    if (node.AGENT_KEY == User.getInstance().username) {
                                        tree.add(treeNode)
                                    }
                                }
                                // With no matching entry the tree stays empty and count stays 1,
                                // and loadComplete is still called.
                                if (tree.size > 0) {
                                    addChilren(tree[0])
                                }

                                view.loadComplete()
                            }

                        }
                    }
                }
    }


    /**
     * Builds the subtree below parent depth first: each list entry whose M_RECRUITED_BY equals the
     * parent's AGENT_KEY becomes a child once its own children are attached. A DIRECT_COUNT of "0"
     * returns early without scanning list. Example: a root with two recruits, one of whom has
     * three, adds 3 and then 2 to count, which ends at 6. The recursion assumes the recruitment
     * links contain no cycle.
     */
    private fun addChilren(parent: TreeNode<*>): TreeNode<*> {
        val source = parent.content as AgentTreeNode
        if (source.DIRECT_COUNT == "0") {
            return parent
        }
        for (found in list) {
            if (source.AGENT_KEY == found.M_RECRUITED_BY) {
                println("found = $source")
                parent.addChild(addChilren(TreeNode(found as LayoutItemType)))
            }
        }

        if (parent.childList != null) {
            ProfileFragment.count += parent.childList.size
        } else {
            ProfileFragment.count += 0
        }
        return parent
    }

    override fun uploadProfileImage(imageInByte: ByteArray) {
        view.startLoading()


        val fileBody = mutableListOf<FileDataPart>()
        // The bytes go to a temporary PNG file because the multipart part is built from a file.
        // The stream is closed after the part is added, and that still happens before the request
        // is sent.
        val tmp = File.createTempFile("upload", ".png", null)
        val out = FileOutputStream(tmp)
        out.write(imageInByte)
        fileBody.add(FileDataPart(tmp, name = "file"))
        out.close()

        val parameters = listOf("company_id" to User.getInstance().companyCode,
                "login_name" to User.getInstance().username,
                "token" to User.getInstance().token)

        // The boundary is made from the current time in milliseconds and placed in the
        // Content-Type header given to Fuel.
        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache"
        )

        // The connect timeout is 5 seconds and the read timeout 50 seconds, which leaves the
        // server time to take in the image.
        Fuel.upload("https://x.example/servlet/AMS_ProfilePicHandler", Method.POST, parameters)
                .add(*fileBody.toTypedArray())
                .timeout(5000)
                .timeoutRead(50000)
                .header(headers)
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // A failure is reported; the shown image stays as it was.
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            var isTokenValid = true

                            try {
                                val responseJson = JSONObject(result.get())
                                val getLoginStatus = responseJson["Invalid_Token"]
                                isTokenValid = false
                            } catch (e: Exception) {
                            }

                            // An Invalid_Token field means the user has to log in again
                            if (!isTokenValid) {
                                if (view is Fragment) {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                } else if (view is AppCompatActivity) {
                                    User.showRequestLoginDialog(view)
                                }
                            } else {
                                //remove tmp file
                                fileBody.forEach {
                                    it.file.delete()
                                }
                                // The temporary file is deleted here, after a success with a valid
                                // token. tmp is the file of the single part in fileBody.
                                tmp.delete()
                                fileBody.clear()
                                // Assign profile image URL to User singleton
                                User.getInstance().profileImageUrl = JSONObject(result.get())["profile_pic_url"].toString()
                                // loadProfileImage is called only when the returned
                                // profile_pic_url text is not empty.
                                if (User.getInstance().profileImageUrl != "")
                                    view.loadProfileImage()
                            }
                        }
                    }
                }
    }


    override fun updatePassword(oriPassword: String, newPassword: String, confirmPassowrd: String) {
        // The checks run in order: a mismatch between the new password and the confirmation fails
        // first, then any empty field. For example, an empty new password and an empty
        // confirmation pass the first check and fail the second. In both cases no request is sent.
        if (newPassword != confirmPassowrd) {
            view.updatePasswordError()
            return
        }
        if (oriPassword == "" || newPassword == "" || confirmPassowrd == "") {
            view.updatePasswordError()
            return
        }
        // The fields are sent as multipart form parameters, with type fixed to change.
        val parameters = listOf("login_name" to User.getInstance().username,
                "type" to "change",
                "company_id" to User.getInstance().companyCode,
                "token" to User.getInstance().token,
                "ori_password" to oriPassword,
                "new_password" to newPassword)

        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
                "Accept-Charset" to "UTF-8",
                "Connection" to "Keep-Alive",
                "Cache-Control" to "no-cache"
        )

        Fuel.upload("https://x.example/servlet/AMS_PasswordHandler", Method.POST, parameters)
                .header(headers)
                .responseString { request, response, result ->

                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                        }
                        is Result.Success -> {
                            val responseJson = JSONObject(result.get())
                            val result_retreive = responseJson["update_result"]
                            // JSONObject.get returns Any and == compares with equals, so a string
                            // value of Y counts as success and any other value reports an error.
                            if (result_retreive == "Y") {
                                view.updatePasswordComplete()
                            } else
                                view.updatePasswordError()
                        }
                    }

                }
    }
}
