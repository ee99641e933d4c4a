// Stand-in for the server's events: events for the members of chosen groups, RSVPs and check-ins, posters; also the helpers the other feature modules share.
package agencyserver

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar

/** A text field as sent; the client writes a null value as the text "null", read here as empty. */
fun Req.v(key: String): String = s(key).let { if (it == "null") "" else it }

/** Seed times, relative to today: "+2d 10:00" (or "-3d 09:30") is that day at that time as the app writes times, "+0y"/"-1y" a year, "+0m"/"-1m" a month number; anything else stays as written. */
fun seedTime(s: String): String {
    val c = Calendar.getInstance()
    Regex("^([+-]\\d+)y$").find(s.trim())?.let { return (c.get(Calendar.YEAR) + it.groupValues[1].toInt()).toString() }
    Regex("^([+-]\\d+)m$").find(s.trim())?.let { c.add(Calendar.MONTH, it.groupValues[1].toInt()); return (c.get(Calendar.MONTH) + 1).toString() }
    val m = Regex("^([+-]\\d+)d\\s+(\\d{1,2}):(\\d{2})$").find(s.trim()) ?: return s
    c.add(Calendar.DATE, m.groupValues[1].toInt())
    c.set(Calendar.HOUR_OF_DAY, m.groupValues[2].toInt())
    c.set(Calendar.MINUTE, m.groupValues[3].toInt())
    return SimpleDateFormat("yyyy-MM-dd HH:mm:00.0").format(c.time)
}

/** Times compared as the app does, as text, to the second. */
fun before(a: String, b: String): Boolean = a.take(19) < b.take(19)

/** The users reached through these groups, plus the given users, each once. */
fun membersOf(company: String, groups: List<String>, vararg extra: String): List<String> =
    (extra.filter { it.isNotEmpty() } + groups.flatMap { Groups.memberKeys(company, it) }).distinct()

/** "Y" for the creator, a company admin, or an admin of one of the groups. */
fun adminFlag(s: Session, creator: String, groups: List<String>): String =
    if (s.userkey == creator || Users.find(s.company, s.userkey)?.securityKey == "ADMIN" || groups.any { it in Groups.adminGroupIds(s.company, s.userkey) }) "Y" else "N"

/** A record in its wire shape, without the store-only members. */
fun wire(rec: Any, vararg storeOnly: String): JsonObject = tree(rec).asJsonObject.apply { storeOnly.forEach { remove(it) } }

fun JsonObject.put(key: String, value: String?): JsonObject = apply { if (!value.isNullOrEmpty()) addProperty(key, value) }

data class Answer(var attendance: String = "", var checkIn: String = "", var checkInTime: String = "")

data class EventRec(
    var company: String = "",
    var TID: String = "",
    var M_EVENT_TITLE: String = "",
    var M_EVENT_DESC: String = "",
    var M_EVENT_START_DATE: String = "",
    var M_EVENT_END_DATE: String = "",
    var M_ALLOW_CHECK_IN: String = "N",
    var M_SHOW_ATTENDANCE: String = "N",
    var M_EVENT_LOCATION: String = "",
    var M_GEO_LOCATION_LAT: Double = 22.3082868,
    var M_GEO_LOCATION_LONG: Double = 114.2255335,
    var M_STATUS: String = "Y",
    var M_LOCATION_FLAG: String = "N",
    var M_LOCATION_DISTANCE: Int = 0,
    var M_POSTER_URL: String = "",
    var M_POSTER_FLAG: String = "N",
    var M_WIFI_NAME: String = "",
    var M_WIFI_FLAG: String = "N",
    var createUser: String = "",
    var groups: MutableList<String> = ArrayList(),
    var answers: MutableMap<String, Answer> = LinkedHashMap()
)

object Events : Module {
    val events = ArrayList<EventRec>()

    override fun reset(seed: JsonObject) {
        events.clear()
        seed.arr("events").mapTo(events) { e ->
            gson.fromJson(e, EventRec::class.java).apply {
                M_EVENT_START_DATE = seedTime(M_EVENT_START_DATE)
                M_EVENT_END_DATE = seedTime(M_EVENT_END_DATE)
                answers.values.forEach { it.checkInTime = seedTime(it.checkInTime) }
            }
        }
    }

    fun find(company: String, tid: String): EventRec? = events.firstOrNull { it.company == company && it.TID == tid }

    fun members(e: EventRec): List<String> = membersOf(e.company, e.groups, e.createUser)

    /** The events whose members include the user, by start time. */
    fun ofUser(company: String, userkey: String): List<EventRec> =
        events.filter { it.company == company && userkey in members(it) }.sortedBy { it.M_EVENT_START_DATE }

    /** An event as the user sees it: their own RSVP and check-in, and whether they may manage it. */
    fun eventJson(e: EventRec, s: Session): JsonObject = wire(e, "company", "createUser", "groups", "answers").apply {
        addProperty("M_GROUP_COUNT", e.groups.size)
        addProperty("M_IS_ADMIN", adminFlag(s, e.createUser, e.groups))
        put("M_ATTENDANCE", e.answers[s.userkey]?.attendance)
        put("M_CHECK_IN", e.answers[s.userkey]?.checkIn)
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetEventList" to { r -> val s = r.session(); mapOf("event_list" to ofUser(s.company, s.userkey).map { eventJson(it, s) }) },
        "AMS_GetEventMemberList" to ::memberList,
        "AMS_GetEventGroupSelectedList" to { r ->
            val s = r.session()
            mapOf("event_group_selected_list" to (find(s.company, r.s("event_id"))?.groups ?: emptyList<String>())
                .mapNotNull { Groups.find(s.company, it) }.map { Groups.groupJson(it, s.userkey) })
        },
        "AMS_EventHandler" to ::handler,
        "AMS_Submit_EventSelected" to ::answer,
        "AMS_GetSpecifyEvent" to { r -> val s = r.session(); mapOf("event_list" to listOfNotNull(find(s.company, r.s("event_id"))).map { eventJson(it, s) }) }
    )

    private fun memberList(r: Req): Any {
        val s = r.session()
        val e = find(s.company, r.s("event_id")) ?: return mapOf("event_selected_list" to emptyList<Any>())
        return mapOf("event_selected_list" to members(e).map { k ->
            val u = Users.find(s.company, k)
            val a = e.answers[k] ?: Answer()
            mapOf(
                "M_AGENT_KEY" to k, "M_AGNET_NAME" to (u?.desc ?: k), "M_JOIN_STATUS" to a.attendance, "M_PROFILE_PIC" to (u?.profilePic ?: ""),
                "M_COMPLETE_STATUS" to "", "M_CHECK_IN_TIME" to a.checkInTime, "M_CHECK_IN" to a.checkIn
            )
        })
    }

    /** add, modify or delete; event_group_list is a JSON array of group TIDs; a file part is the poster. */
    private fun handler(r: Req): Any {
        val s = r.session()
        val type = r.s("type")
        val e = if (type == "add") EventRec(company = s.company, TID = nextId(), createUser = s.userkey)
        else find(s.company, r.s("m_event_key")) ?: return mapOf("event_update_result" to "N", "event_file_poster" to "", "event_id" to "")
        if (type == "delete") {
            events.remove(e)
            return mapOf("event_update_result" to "Y", "event_file_poster" to "", "event_id" to e.TID)
        }
        e.M_EVENT_TITLE = r.v("m_event_title")
        e.M_EVENT_DESC = r.v("m_event_desc")
        e.M_EVENT_START_DATE = r.v("m_event_start_date")
        e.M_EVENT_END_DATE = r.v("m_event_end_date")
        e.M_EVENT_LOCATION = r.v("m_event_location")
        e.M_GEO_LOCATION_LAT = r.v("m_geo_location_lat").toDoubleOrNull() ?: e.M_GEO_LOCATION_LAT
        e.M_GEO_LOCATION_LONG = r.v("m_geo_location_long").toDoubleOrNull() ?: e.M_GEO_LOCATION_LONG
        e.M_ALLOW_CHECK_IN = r.v("m_allow_check_in").ifEmpty { "N" }
        e.M_SHOW_ATTENDANCE = r.v("m_show_attendance").ifEmpty { "N" }
        e.M_STATUS = r.v("m_status").ifEmpty { "Y" }
        e.M_LOCATION_FLAG = r.v("m_location_flag").ifEmpty { "N" }
        e.M_LOCATION_DISTANCE = r.v("m_location_distance").toDoubleOrNull()?.toInt() ?: 0
        e.M_WIFI_FLAG = r.v("m_wifi_flag").ifEmpty { "N" }
        e.M_WIFI_NAME = r.v("m_wifi_name")
        e.groups = jsonArray(r.s("event_group_list")).map { it.asString }.toMutableList()
        var poster = ""
        r.files.firstOrNull()?.let { poster = saveUpload(it); e.M_POSTER_URL = poster }
        e.M_POSTER_FLAG = r.v("m_poster_flag").ifEmpty { if (e.M_POSTER_URL.isEmpty()) "N" else "Y" }
        if (e.M_POSTER_FLAG != "Y") e.M_POSTER_URL = ""
        if (type == "add") {
            events += e
            Logs.created(s, "E", e.TID, e.M_EVENT_TITLE, e.groups, members(e), e.M_EVENT_DESC, e.M_EVENT_START_DATE, e.M_EVENT_END_DATE)
        }
        return mapOf("event_update_result" to "Y", "event_file_poster" to poster, "event_id" to e.TID)
    }

    /** The user's RSVP (A/R/M) and check-in; a value left out of the form keeps the stored one. */
    private fun answer(r: Req): Any {
        val s = r.session()
        val e = find(s.company, r.s("m_event_id")) ?: return mapOf("update_result" to "N")
        val a = e.answers.getOrPut(r.s("m_agent").ifEmpty { s.userkey }) { Answer() }
        r.v("m_attendance").takeIf { it.isNotEmpty() }?.let { a.attendance = it }
        r.v("m_check_in").takeIf { it.isNotEmpty() }?.let {
            if (it == "Y" && a.checkIn != "Y") a.checkInTime = r.v("m_check_in_time").ifEmpty { now() }
            a.checkIn = it
        }
        return mapOf("update_result" to "Y")
    }
}
