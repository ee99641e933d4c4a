/*
 * Loads the company's news list from the server and copies it into the list handed in at
 * construction. A JSON body with company code and token is posted. A successful reply is checked
 * for an "Invalid_Token" key before its "news_list" array is parsed with Gson. The shared list is
 * refilled in place and the view is then told that loading is complete.
 */
package com.elvovik.manage.agency.impl

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewsPresenter
import com.elvovik.manage.agency.model.News
import com.elvovik.manage.agency.model.User
import org.json.JSONObject

/**
 * newslist belongs to the caller and is only cleared and refilled, never reassigned, so any other
 * holder of the same ArrayList sees the new items.
 */
class NewsPresenterImpl(val newslist:ArrayList<News>, val view:BaseView):NewsPresenter {
    override fun getNewsList() {
        view.startLoading()
        val body = JSONObject()

        body.put("company_id", User.getInstance().companyCode)
        body.put("token", User.getInstance().token)

        // The body is the JSON text of the two fields, posted as a raw string rather than as form
        // parameters.
        Fuel.post("https://x.agency-server.example/servlet/AMS_GetNewsList")
                .body(body.toString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            User.showRequestFailed(view)
                            view.loadComplete()
                        }

                        is Result.Success -> {
                            val data = result.get()
                            // a response carrying "Invalid_Token" means the session has expired
                            var isToken = true
                            // JSONObject.get throws when the key is missing, so only a reply that
                            // contains "Invalid_Token" clears isToken.
                            try {
                                val jsonObj = JSONObject(data)
                                jsonObj.get("Invalid_Token")
                                isToken = false
                            }catch (e:Exception){
                            }

                            if (!isToken){
                                // A detached Fragment has a null context, so no dialog is shown;
                                // any non-Fragment view is cast to AppCompatActivity.
                                if(view is Fragment) {
                                    view.context?.let { User.showRequestLoginDialog(it) }
                                }
                                else
                                    User.showRequestLoginDialog((view as AppCompatActivity))
                            } else {
                                // The array is turned back into JSON text, and the TypeToken keeps
                                // the element type, so Gson builds News objects rather than
                                // generic maps.
                                val jsonStr = JSONObject(data).get("news_list")
                                val type = object : TypeToken<ArrayList<News>>() {}.type
                                var lstNews = Gson().fromJson<ArrayList<News>>(jsonStr.toString(), type)

                                // Clearing before adding replaces the old items, so an empty
                                // news_list leaves newslist empty.
                                newslist.clear()
                                for (news in lstNews)
                                    newslist.add(news)
                                lstNews.clear()
                                // loadComplete runs only after the list is refilled, so the view
                                // reads the complete data.
                                view.loadComplete()
                            }
                        }
                    }
                }
    }
}
