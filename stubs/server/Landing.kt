// Stand-in for the server's main page: target against submitted, rankings and the sub-member breakdown from the hierarchy and the submissions, the latest chats, events and polls, admin groups, and the user's pending event/poll/task cards.
package agencyserver

import com.google.gson.JsonObject

object Landing : Module {
    override fun reset(seed: JsonObject) {}

    /** The agent and everyone recruited below them, through the upline links. */
    fun team(company: String, agent: String): List<String> {
        val all = Users.inCompany(company)
        val out = arrayListOf(agent)
        var i = 0
        while (i < out.size) {
            val k = out[i++]
            all.filter { it.upline == k && it.userkey !in out }.mapTo(out) { it.userkey }
        }
        return out
    }

    /** The filters every caller sends: year, month (only with yearly_monthly_type "M"), prod_type, group_type ("A" self, "G" team). */
    private class Filter(r: Req) {
        val year = r.s("year")
        val month = if (r.s("yearly_monthly_type") == "M") r.s("month").toIntOrNull() else null
        val type = r.s("prod_type").ifEmpty { "AFYP" }
        val teamWide = r.s("group_type") == "G"
    }

    private fun scope(company: String, agent: String, f: Filter) = if (f.teamWide) team(company, agent) else listOf(agent)

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetMainPageDisplay" to ::mainPage,
        "AMS_GetSubMemberProductionList" to ::breakdown,
        "AMS_GetMyAlertItems" to ::alerts
    )

    private fun mainPage(r: Req): Any {
        val s = r.session()
        val f = Filter(r)
        val time = now()
        val mine = scope(s.company, s.userkey, f)
        // agents ranked by their own production ("A") or their team's ("G"), top ten with any
        val ranked = Users.inCompany(s.company).filter { it.securityKey != "CHATBOT" }
            .map { it to Submits.submitted(s.company, scope(s.company, it.userkey, f), f.year, f.month, f.type) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(10)
        return mapOf(
            "poll_list" to Polls.ofUser(s.company, s.userkey).filter { before(time, it.M_POLL_END_DATE) }.map { Polls.pollJson(it, s) },
            "event_list" to Events.ofUser(s.company, s.userkey).filter { before(time, it.M_EVENT_END_DATE) }.map { Events.eventJson(it, s) },
            "chat_title_list" to Chat.titleList(s.company, s.userkey).sortedByDescending { it["SENT_TIME"] as String }.take(5),
            "rank_info" to ranked.mapIndexed { i, (u, amount) ->
                mapOf(
                    "RANK" to (i + 1).toString(), "M_MONTH" to (f.month?.toString() ?: ""), "USERDESC" to u.desc, "USERKEY" to u.userkey,
                    "M_YEAR" to f.year, "TYPE" to f.type, "M_AMOUNT" to figure(amount), "M_PROFILE_PIC" to u.profilePic
                )
            },
            "production_info" to listOf(mapOf(
                "TARGET" to figure(Targets.target(s.company, mine, f.year, f.month, f.type)),
                "SUBMIT" to figure(Submits.submitted(s.company, mine, f.year, f.month, f.type))
            )),
            "group_admin_list" to Groups.adminGroupIds(s.company, s.userkey).map { mapOf("M_GROUP_KEY" to it) }
        )
    }

    /** Each agent the user recruited directly: their own figures ("A") or their team's ("G"). */
    private fun breakdown(r: Req): Any {
        val s = r.session()
        val f = Filter(r)
        return mapOf("production_info_breakdown" to Users.inCompany(s.company).filter { it.upline == s.userkey && it.userkey != s.userkey }.map { u ->
            val agents = scope(s.company, u.userkey, f)
            mapOf(
                "TARGET" to figure(Targets.target(s.company, agents, f.year, f.month, f.type)), "M_PROFILE_PIC" to u.profilePic, "M_AGENT" to u.userkey,
                "USERDESC" to u.desc, "SUBMIT" to figure(Submits.submitted(s.company, agents, f.year, f.month, f.type))
            )
        })
    }

    /** What the user has yet to answer: open events without an RSVP, running polls without a vote, tasks not joined or not completed. */
    private fun alerts(r: Req): Any {
        val s = r.session()
        val time = now()
        val polls = Polls.ofUser(s.company, s.userkey).filter { !before(time, it.M_POLL_START_DATE) && before(time, it.M_POLL_END_DATE) && it.votes[s.userkey].isNullOrEmpty() }
        val events = Events.ofUser(s.company, s.userkey).filter { before(time, it.M_EVENT_END_DATE) && it.answers[s.userkey]?.attendance.isNullOrEmpty() }
        val tasks = Tasks.ofUser(s.company, s.userkey).filter { t -> t.members[s.userkey]!!.let { it.join == "" || (it.join == "Y" && it.complete != "Y") } }
        return mapOf(
            "poll_choice_list" to polls.flatMap(Polls::optionsJson),
            "alert_list" to polls.map { Polls.pollJson(it, s).apply { addProperty("M_ALERT_TYPE", "POLL") } } +
                events.map { Events.eventJson(it, s).apply { addProperty("M_ALERT_TYPE", "EVENT") } } +
                tasks.map { Tasks.taskJson(it, s.userkey).apply { addProperty("M_ALERT_TYPE", "TASK") } }
        )
    }
}
