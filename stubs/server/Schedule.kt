// Stand-in for the server's calendar: each user's own schedule entries, and the events they attend.
package agencyserver

import com.google.gson.JsonObject

data class ScheduleRec(
    var company: String = "",
    var MESSAGE_TID: String = "",
    var M_USER_KEY: String = "",
    var M_TITLE: String = "",
    var M_GEO_LOCATION_LAT: String = "",
    var M_GEO_LOCATION_LONG: String = "",
    var M_FULL_DATE_FLAG: String = "N",
    var M_START_TIME: String = "",
    var M_END_TIME: String = "",
    var M_ALERT_FLAG: String = "N",
    var M_ALERT_BEFORE: String = "0",
    var M_URL: String = "",
    var M_MEMO: String = "",
    var M_LOCATION_DESC: String = ""
)

object Schedule : Module {
    val entries = ArrayList<ScheduleRec>()

    override fun reset(seed: JsonObject) {
        entries.clear()
        seed.arr("schedule").mapTo(entries) { e ->
            gson.fromJson(e, ScheduleRec::class.java).apply { M_START_TIME = seedTime(M_START_TIME); M_END_TIME = seedTime(M_END_TIME) }
        }
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetMyCalendar" to ::calendar,
        "AMS_MyScheduleHandler" to ::handler
    )

    /** Every entry of the user (the app asks for one page but shows the whole calendar), then the events they said they attend (M_EVENT_SCH_FLAG "E"). */
    private fun calendar(r: Req): Any {
        val s = r.session()
        val own = entries.filter { it.company == s.company && it.M_USER_KEY == s.userkey }.map { e ->
            wire(e, "company").apply {
                // no position: left out (null to the app, which would read an empty text as a number)
                if (e.M_GEO_LOCATION_LAT.isEmpty() || e.M_GEO_LOCATION_LONG.isEmpty()) { remove("M_GEO_LOCATION_LAT"); remove("M_GEO_LOCATION_LONG") }
                addProperty("M_EVENT_SCH_FLAG", "S")
            }
        }
        val attended = Events.ofUser(s.company, s.userkey).filter { it.answers[s.userkey]?.attendance == "A" }.map { e ->
            mapOf(
                "M_USER_KEY" to s.userkey, "M_TITLE" to e.M_EVENT_TITLE, "M_GEO_LOCATION_LAT" to e.M_GEO_LOCATION_LAT.toString(),
                "M_GEO_LOCATION_LONG" to e.M_GEO_LOCATION_LONG.toString(), "M_FULL_DATE_FLAG" to "N", "M_START_TIME" to e.M_EVENT_START_DATE,
                "M_END_TIME" to e.M_EVENT_END_DATE, "MESSAGE_TID" to e.TID, "M_ALERT_FLAG" to "N", "M_ALERT_BEFORE" to "0", "M_URL" to "",
                "M_MEMO" to e.M_EVENT_DESC, "M_LOCATION_DESC" to e.M_EVENT_LOCATION, "M_EVENT_SCH_FLAG" to "E"
            )
        }
        return mapOf("my_schedule_list" to own + attended.map(::tree))
    }

    private fun handler(r: Req): Any {
        val s = r.session()
        val type = r.s("type")
        val e = if (type == "add") ScheduleRec(company = s.company, MESSAGE_TID = nextId(), M_USER_KEY = s.userkey)
        else entries.firstOrNull { it.company == s.company && it.MESSAGE_TID == r.s("m_schedule_key") } ?: return mapOf("schedule_update_result" to "N")
        if (type == "delete") {
            entries.remove(e)
            return mapOf("schedule_update_result" to "Y")
        }
        e.M_TITLE = r.v("m_title")
        e.M_GEO_LOCATION_LAT = r.v("m_geo_location_lat")
        e.M_GEO_LOCATION_LONG = r.v("m_geo_location_long")
        e.M_FULL_DATE_FLAG = r.v("m_full_date_flag").ifEmpty { "N" }
        e.M_START_TIME = r.v("m_start_time")
        e.M_END_TIME = r.v("m_end_time").ifEmpty { e.M_START_TIME }
        e.M_LOCATION_DESC = r.v("m_location_desc")
        e.M_ALERT_FLAG = r.v("m_alert_flag").ifEmpty { "N" }
        e.M_ALERT_BEFORE = r.v("m_alert_before").ifEmpty { "0" }
        e.M_URL = r.v("m_url")
        e.M_MEMO = r.v("m_memo")
        if (type == "add") entries += e
        return mapOf("schedule_update_result" to "Y")
    }
}
