// Stand-in for the server's activity log: an entry for each member when an event, poll or task is created for them.
package agencyserver

import com.google.gson.JsonObject

data class LogRec(
    var company: String = "",
    var M_LOG_TID: String = "",
    var M_REFERENCE_ID: String = "",
    var M_LOG_SENT_TIME: String = "",
    var M_LOG_GROUP_ID: String = "",
    var M_LOG_RECEIVER: String = "",
    var M_LOG_TITLE: String = "",
    /** "E" event, "P" poll, "T" task, else schedule. */
    var M_LOG_TYPE: String = "",
    var M_LOG_SENDER: String = "",
    /** "C" created, else a reminder. */
    var M_LOG_ACTION: String = "C",
    var M_LOG_MESSAGE: String = "",
    var M_REFERENCE_START_TIME: String = "",
    var M_REFERENCE_END_TIME: String = ""
)

object Logs : Module {
    val logs = ArrayList<LogRec>()

    override fun reset(seed: JsonObject) {
        logs.clear()
        seed.arr("logs").mapTo(logs) { l ->
            gson.fromJson(l, LogRec::class.java).apply {
                M_LOG_SENT_TIME = seedTime(M_LOG_SENT_TIME)
                M_REFERENCE_START_TIME = seedTime(M_REFERENCE_START_TIME)
                M_REFERENCE_END_TIME = seedTime(M_REFERENCE_END_TIME)
            }
        }
    }

    /** One "created" entry for each receiver other than the creator. */
    fun created(s: Session, type: String, refId: String, title: String, groups: List<String>, receivers: List<String>, message: String, start: String, end: String) {
        val time = now()
        receivers.filter { it != s.userkey }.forEach {
            logs += LogRec(s.company, nextId(), refId, time, groups.joinToString(","), it, title, type, s.userkey, "C", message, start, end)
        }
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetLogByUser" to { r ->
            val s = r.session()
            val me = r.s("login_name").ifEmpty { s.userkey }
            mapOf("log_list" to logs.filter { it.company == s.company && it.M_LOG_RECEIVER == me }.sortedByDescending { it.M_LOG_SENT_TIME }.map { wire(it, "company") })
        }
    )
}
