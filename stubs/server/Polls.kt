// Stand-in for the server's polls: polls for the members of chosen groups, their options, and each member's vote.
package agencyserver

import com.google.gson.JsonObject

data class PollChoice(var M_CHOICE_ID: String = "", var M_CHOICE_DESC: String = "")

data class PollRec(
    var company: String = "",
    var TID: String = "",
    var M_POLL_TITLE: String = "",
    var M_POLL_DESC: String = "",
    var M_POLL_START_DATE: String = "",
    var M_POLL_END_DATE: String = "",
    var M_MULTIPLE_CHOICE: String = "N",
    var M_HIDE_VOTE: String = "N",
    var M_STATUS: String = "Y",
    var M_HIDE_MEMBER_VOTE_STATUS: String = "N",
    var createUser: String = "",
    var groups: MutableList<String> = ArrayList(),
    var choices: MutableList<PollChoice> = ArrayList(),
    /** userkey to the choice ids they voted for (one unless M_MULTIPLE_CHOICE is "Y"). */
    var votes: MutableMap<String, MutableList<String>> = LinkedHashMap()
)

object Polls : Module {
    val polls = ArrayList<PollRec>()

    override fun reset(seed: JsonObject) {
        polls.clear()
        seed.arr("polls").mapTo(polls) { p ->
            gson.fromJson(p, PollRec::class.java).apply {
                M_POLL_START_DATE = seedTime(M_POLL_START_DATE)
                M_POLL_END_DATE = seedTime(M_POLL_END_DATE)
            }
        }
    }

    fun find(company: String, tid: String): PollRec? = polls.firstOrNull { it.company == company && it.TID == tid }

    fun members(p: PollRec): List<String> = membersOf(p.company, p.groups, p.createUser)

    fun ofUser(company: String, userkey: String): List<PollRec> =
        polls.filter { it.company == company && userkey in members(it) }.sortedBy { it.M_POLL_START_DATE }

    fun pollJson(p: PollRec, s: Session): JsonObject = wire(p, "company", "createUser", "groups", "choices", "votes").apply {
        addProperty("M_GROUP_COUNT", p.groups.size.toString())
        addProperty("M_IS_ADMIN", adminFlag(s, p.createUser, p.groups))
        put("M_POLL_SELECTED", p.votes[s.userkey]?.joinToString(","))
    }

    fun optionsJson(p: PollRec): List<Map<String, String>> = p.choices.mapIndexed { i, c ->
        mapOf(
            "M_CHOICE_DESC" to c.M_CHOICE_DESC, "M_POLL_ID" to p.TID, "M_SEQ" to (i + 1).toString(),
            "M_SELECTED_COUNT" to p.votes.values.count { c.M_CHOICE_ID in it }.toString(), "M_CHOICE_ID" to c.M_CHOICE_ID
        )
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetPollList" to { r -> val s = r.session(); mapOf("poll_list" to ofUser(s.company, s.userkey).map { pollJson(it, s) }) },
        "AMS_GetPollOptions" to { r -> mapOf("poll_choice_list" to (find(r.session().company, r.s("poll_id"))?.let { optionsJson(it) } ?: emptyList<Any>())) },
        "AMS_GetPollMemberList" to ::memberList,
        "AMS_GetPollGroupSelectedList" to { r ->
            val s = r.session()
            mapOf("poll_group_selected_list" to (find(s.company, r.s("poll_id"))?.groups ?: emptyList<String>())
                .mapNotNull { Groups.find(s.company, it) }.map { Groups.groupJson(it, s.userkey) })
        },
        "AMS_PollHandler" to ::handler,
        "AMS_Submit_PollSelected" to ::vote,
        "AMS_GetSpecifyPoll" to { r -> val s = r.session(); mapOf("poll_list" to listOfNotNull(find(s.company, r.s("poll_id"))).map { pollJson(it, s) }) }
    )

    /** One row per member and chosen option; a member who has not voted has M_SELECTED_POLL "". */
    private fun memberList(r: Req): Any {
        val s = r.session()
        val p = find(s.company, r.s("poll_id")) ?: return mapOf("poll_selected_list" to emptyList<Any>())
        return mapOf("poll_selected_list" to members(p).flatMap { k ->
            val u = Users.find(s.company, k)
            (p.votes[k]?.takeIf { it.isNotEmpty() } ?: listOf("")).map { c ->
                mapOf("M_AGENT_KEY" to k, "M_AGNET_NAME" to (u?.desc ?: k), "M_SELECTED_POLL" to c, "M_PROFILE_PIC" to (u?.profilePic ?: ""))
            }
        })
    }

    /** add, modify or delete; poll_group_list is a JSON array of group TIDs, poll_choice_list one of option texts (an unchanged text keeps its id and votes). */
    private fun handler(r: Req): Any {
        val s = r.session()
        val type = r.s("type")
        val p = if (type == "add") PollRec(company = s.company, TID = nextId(), createUser = s.userkey)
        else find(s.company, r.s("m_poll_key")) ?: return mapOf("poll_update_result" to "N", "poll_id" to "")
        if (type == "delete") {
            polls.remove(p)
            return mapOf("poll_update_result" to "Y", "poll_id" to p.TID)
        }
        p.M_POLL_TITLE = r.v("m_poll_title")
        p.M_POLL_DESC = r.v("m_poll_desc")
        p.M_POLL_START_DATE = r.v("m_poll_start_date")
        p.M_POLL_END_DATE = r.v("m_poll_end_date")
        p.M_HIDE_VOTE = r.v("m_hide_vote").ifEmpty { "N" }
        p.M_MULTIPLE_CHOICE = r.v("m_multiple_choice").ifEmpty { "N" }
        p.M_STATUS = r.v("m_status").ifEmpty { "Y" }
        p.M_HIDE_MEMBER_VOTE_STATUS = r.v("m_hide_member_vote_status").ifEmpty { "N" }
        p.groups = jsonArray(r.s("poll_group_list")).map { it.asString }.toMutableList()
        val texts = jsonArray(r.s("poll_choice_list")).map { it.asString }
        if (texts.isNotEmpty() || type == "add") {
            p.choices = texts.map { t -> p.choices.firstOrNull { it.M_CHOICE_DESC == t } ?: PollChoice(nextId(), t) }.toMutableList()
            val ids = p.choices.map { it.M_CHOICE_ID }
            p.votes.values.forEach { v -> v.retainAll(ids) }
            p.votes.values.removeIf { it.isEmpty() }
        }
        if (type == "add") {
            polls += p
            Logs.created(s, "P", p.TID, p.M_POLL_TITLE, p.groups, members(p), p.M_POLL_DESC, p.M_POLL_START_DATE, p.M_POLL_END_DATE)
        }
        return mapOf("poll_update_result" to "Y", "poll_id" to p.TID)
    }

    /** The user's choice: it replaces their vote, or is added to their votes when the poll allows several. */
    private fun vote(r: Req): Any {
        val s = r.session()
        val p = find(s.company, r.s("m_poll_id")) ?: return mapOf("update_result" to "N")
        val c = r.v("m_poll_selected")
        if (p.choices.none { it.M_CHOICE_ID == c }) return mapOf("update_result" to "N")
        val v = p.votes.getOrPut(r.s("m_agent_key").ifEmpty { s.userkey }) { ArrayList() }
        if (p.M_MULTIPLE_CHOICE != "Y") v.clear()
        if (c !in v) v += c
        return mapOf("update_result" to "Y")
    }
}
