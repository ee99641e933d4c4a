/*
 * Loads the signed-in user's calendar from the schedule server and sends single schedule changes
 * back to it, using the credentials held by the User singleton. getScheduleList parses the
 * returned list with Gson, refills the two lists the caller passed in, splits each multi-day entry
 * into one row per day, sorts the rows by start time and stores the first current or upcoming row
 * in ScheduleFragment.todayPosition. Both requests call view.startLoading first. A reply holding
 * "Invalid_Token" opens a login dialog instead of updating anything.
 */
package com.elvovik.manage.agency.impl

import android.content.Context
import android.graphics.Color
import android.support.v4.app.Fragment
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.fragment.ScheduleFragment
import com.elvovik.manage.agency.helper.DateStringHelper
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.SchedulePresenter
import com.elvovik.manage.agency.model.Schedule
import com.elvovik.manage.agency.model.User
import org.json.JSONObject
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

/**
 * The caller owns both lists and reads them after loadComplete: originalList gets each server
 * entry once, while list gets the per-day display rows. Both must be non-null by the time a
 * successful reply arrives, or the !! below throws inside the callback.
 */
class SchedulePresenterImpl(val view: BaseView,
                            val list: ArrayList<Schedule>?,
                            val originalList: ArrayList<Schedule>?
) : SchedulePresenter {

    /**
     * Replaces the contents of both lists with fresh server data. On any failure it reports
     * through User.showRequestFailed and view.loadComplete, leaving the lists as they were.
     */
    override fun getScheduleList() {
        view.startLoading()
        val jsonObject = JSONObject()
        jsonObject.put("company_id", User.getInstance().companyCode)
        jsonObject.put("login_name", User.getInstance().username)
        jsonObject.put("token", User.getInstance().token)
        jsonObject.put("phone_type", "")
        // Paging values are sent as strings, and this asks for the first page of ten entries.
        jsonObject.put("m_page_start_index", "0")
        jsonObject.put("m_page_size", "10")
        // 取得我的行事曆
        Fuel.post("https://api.schedule-server.example/servlet/AMS_GetMyCalendar")
                .body(jsonObject.toString())
                .responseString {
                    // Fuel runs this callback after the request finishes; the request and response
                    // objects are ignored and only the body string is used.
                    _, _, result ->
                    when (result) {
                         is Result.Failure -> {
                             User.showRequestFailed(view)
                             view.loadComplete()
                         }
                         is Result.Success -> {
                            // the token is invalid when the response carries an "Invalid_Token" entry
                            var isValidToken = true
                             // An "Invalid_Token" key in the response marks an expired login. When
                             // the key is absent, or the body is not a JSON object, get throws and
                             // the token counts as valid; a body without the list then counts as a
                             // failed request.
                             try {
                                result.get().let { JSONObject(it).get("Invalid_Token")}
                                isValidToken = false
                            } catch (e: Exception) {
                            }
                            if (isValidToken) {
                                // The list node is turned back into JSON text with toString so
                                // Gson can read it against the ArrayList<Schedule> type below.
                                val resultArrayObject = try {
                                    JSONObject(result.get()).get("my_schedule_list")
                                } catch (e: Exception) {
                                    User.showRequestFailed(view)
                                    view.loadComplete()
                                    return@responseString
                                }
                                val listType = object : TypeToken<ArrayList<Schedule>>() {}.type
                                val tempList: ArrayList<Schedule> = Gson().fromJson(resultArrayObject.toString(), listType)

                                // A new Random on each load means every entry gets a fresh color
                                // whenever the list is reloaded.
                                val r = Random()
                                // Both lists are cleared only after parsing succeeds, so a bad
                                // body leaves the previous data in place.
                                originalList!!.clear()
                                list!!.clear()
                                tempList.forEach {
                                    originalList.add(it)
                                    // set a random color for the schedule (all times the same color)
                                    val randomColor = Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256))
                                    // 跨日期安排 分成多個DateString
                                    val dateRange = DateStringHelper.calDateRange(it.m_START_TIME!!, it.m_END_TIME!!)
                                    // If calDateRange returns 3 for an entry, index 0 adds the
                                    // entry itself flagged "H", index 1 adds a copy starting one
                                    // day later flagged "Y", and index 2 adds a copy starting two
                                    // days later flagged "T". Copies keep the original end time. A
                                    // result of 0 leaves the entry in originalList only.
                                    for (index in 0 until dateRange) {
                                        // The copy is made before the color is set, but from index
                                        // 1 on the original already carries the color from the
                                        // index 0 pass, so every copy inherits it.
                                        val copy = it.copy()
                                        it.M_COLOR_CODE = randomColor
                                        if (index == 0) {
                                            // A one-day entry keeps whatever full-date flag the
                                            // server sent; only entries spanning more than one day
                                            // are marked "H".
                                            if (DateStringHelper.calDateRange(it.m_START_TIME!!, it.m_END_TIME!!) > 1) {
                                                it.m_FULL_DATE_FLAG = "H"
                                            }
                                            list.add(it)
                                        } else if (index == DateStringHelper.calDateRange(it.m_START_TIME!!, it.m_END_TIME!!)-1) {
                                            copy.m_START_TIME = DateStringHelper.getNextDay(it.m_START_TIME!!, index)
                                            copy.m_FULL_DATE_FLAG = "T"
                                            list.add(copy)
                                        } else {
                                            copy.m_START_TIME = DateStringHelper.getNextDay(it.m_START_TIME!!, index)
                                            copy.m_FULL_DATE_FLAG = "Y"
                                            list.add(copy)
                                        }
                                    }
                                }
                                // Start times are compared as strings, which matches time order
                                // only while every entry uses the same fixed-width date-time text.
                                list.sortBy { it.m_START_TIME }
                                // Finds the first row, in sorted order, that compareDates matches
                                // against the current time or that starts after now, then stops.
                                // If no row qualifies, todayPosition keeps its previous value.
                                for (i in 0 until list.size) {
                                    val date = list[i].m_START_TIME!!
                                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                                    val currentDate = Calendar.getInstance()
                                    val currentDateString = simpleDateFormat.format(currentDate.time)
                                    if (DateStringHelper.compareDates(date, currentDateString)) {
                                        ScheduleFragment.todayPosition = list.indexOf(list[i])
                                        break
                                    } else {
                                        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss" followed
                                        // by fractional seconds, so this string comparison picks a
                                        // row whose start text sorts after the current moment.
                                        if (Timestamp(System.currentTimeMillis()).toString() < list[i].m_START_TIME!!) {
                                            ScheduleFragment.todayPosition = list.indexOf(list[i])
                                            break
                                        }
                                    }
                                }
                                tempList.clear()
                                view.loadComplete()
                            } else {
                                // The view is cast to a Fragment to get a Context for the dialog.
                                // Neither loadComplete nor loadFailed is called on this path.
                                User.showRequestLoginDialog((view as Fragment).context!!)
                            }
                        }
                    }
                }
    }

    /**
     * Sends one schedule's fields as a multipart form, with the given type string passed through
     * unchanged. Errors are signalled with view.loadFailed rather than loadComplete.
     */
    override fun CRUDScheduleToServer(schedule: Schedule, type: String) {
        view.startLoading()
        // Each pair becomes one form field. MESSAGE_TID is sent as the schedule key that
        // identifies the entry on the server.
        val params = listOf(
            "company_id" to User.getInstance().companyCode,
            "type" to type,
            "token" to User.getInstance().token,
            "m_userkey" to User.getInstance().username,
            "phone_type" to "",
            "m_title" to schedule.M_TITLE,
            "m_geo_location_lat" to schedule.m_GEO_LOCATION_LAT,
            "m_geo_location_long" to schedule.m_GEO_LOCATION_LONG,
            "m_full_date_flag" to schedule.m_FULL_DATE_FLAG,
            "m_start_time" to schedule.m_START_TIME,
            "m_end_time" to schedule.m_END_TIME,
            "m_location_desc" to schedule.m_LOCATION_DESC,
            "m_alert_flag" to schedule.m_ALERT_FLAG,
            "m_alert_before" to schedule.m_ALERT_BEFORE,
            "m_url" to schedule.M_URL,
            "m_memo" to schedule.M_MEMO,
            "m_schedule_key" to schedule.MESSAGE_TID
        )
        // The boundary is built from the current milliseconds and must be the same string that
        // appears in the Content-Type header below.
        val boundary = "===" + System.currentTimeMillis() + "==="
        val headers = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary",
            "Accept-Charset" to "UTF-8",
            "Connection" to "Keep-Alive",
            "Cache-Control" to "no-cache")
        // These headers go with this upload alone; later requests keep their own Content-Type.
        Fuel.upload("https://api.schedule-server.example/servlet/AMS_MyScheduleHandler", Method.POST, params)
            .header(headers)
            .responseString { request, _, result ->
                when (result) {
                    is Result.Failure -> {
                        User.showRequestFailed(view)
                        view.loadFailed()
                    }
                    is Result.Success -> {
                        // the token is invalid when the response carries an "Invalid_Token" entry
                        var isValidToken = true
                        try {
                            result.get().let { JSONObject(it).get("Invalid_Token")}
                            isValidToken = false
                        } catch (e: Exception) {
                        }
                        // On an expired token only the login dialog is shown, and the loading
                        // state is not ended here.
                        if (!isValidToken) {
                            User.showRequestLoginDialog(view as Context)
                        } else {
                            // A body that is not JSON or lacks "schedule_update_result" counts as
                            // a failed request. The value read here is not used afterward.
                            val ret = try {
                                val json = JSONObject(result.value)
                                json.get("schedule_update_result").toString()
                            } catch (e: Exception) {
                                User.showRequestFailed(view)
                                view.loadFailed()
                                return@responseString
                            }
                            // The lists are not changed here, so the caller must load the list
                            // again to see the result of the change.
                            view.loadComplete()
                        }
                    }
                }
            }
    }
}
