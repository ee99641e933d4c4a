// Stand-in for the server's tasks: tasks for chosen members, each member joining, declining or completing.
package agencyserver

import com.google.gson.JsonObject

/** join: "" not answered, "Y" joined, "N" declined; complete: "Y" or "N". */
data class TaskMember(var join: String = "", var complete: String = "N")

data class TaskRec(
    var company: String = "",
    var TID: String = "",
    var M_TASK_TITLE: String = "",
    var M_TASK_DESC: String = "",
    var M_TASK_MOMENT: String = "",
    var M_CREATE_USER: String = "",
    var members: MutableMap<String, TaskMember> = LinkedHashMap()
)

object Tasks : Module {
    val tasks = ArrayList<TaskRec>()

    override fun reset(seed: JsonObject) {
        tasks.clear()
        seed.arr("tasks").mapTo(tasks) { t -> gson.fromJson(t, TaskRec::class.java).apply { M_TASK_MOMENT = seedTime(M_TASK_MOMENT) } }
    }

    fun find(company: String, tid: String): TaskRec? = tasks.firstOrNull { it.company == company && it.TID == tid }

    /** The user's tasks, declined ones left out. */
    fun ofUser(company: String, userkey: String): List<TaskRec> =
        tasks.filter { it.company == company && it.members[userkey].let { m -> m != null && m.join != "N" } }.sortedBy { it.M_TASK_MOMENT }

    fun taskJson(t: TaskRec, userkey: String): JsonObject = wire(t, "company", "members").apply {
        val m = t.members[userkey] ?: TaskMember()
        addProperty("M_TASK_JOIN_FLAG", m.join)
        addProperty("M_TASK_COMPLETE_FLAG", m.complete)
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetTaskList" to { r -> val s = r.session(); mapOf("task_list" to ofUser(s.company, s.userkey).map { taskJson(it, s.userkey) }) },
        "AMS_GetTaskMemberList" to ::memberList,
        "AMS_TaskHandler" to ::handler,
        "AMS_UpdateTaskMember" to ::update,
        "AMS_GetSpecifyTask" to { r -> val s = r.session(); mapOf("task_list" to listOfNotNull(find(s.company, r.s("task_id"))).map { taskJson(it, s.userkey) }) }
    )

    private fun memberList(r: Req): Any {
        val s = r.session()
        val t = find(s.company, r.s("task_id")) ?: return mapOf("task_member_list" to emptyList<Any>())
        return mapOf("task_member_list" to t.members.map { (k, m) ->
            val u = Users.find(s.company, k)
            mapOf(
                "M_AGENT_KEY" to k, "M_AGNET_NAME" to (u?.desc ?: k), "M_JOIN_STATUS" to m.join, "M_PROFILE_PIC" to (u?.profilePic ?: ""),
                "M_COMPLETE_STATUS" to m.complete, "M_CHECK_IN_TIME" to "", "M_CHECK_IN" to ""
            )
        })
    }

    /** add, modify or delete; task_members_list is `[{"m_agent_key":..},..]`. The creator is a member who has joined; members kept on modify keep their answers, and
     *  on modify those who have completed the task stay, listed or not. */
    private fun handler(r: Req): Any {
        val s = r.session()
        val type = r.s("type")
        val t = if (type == "add") TaskRec(company = s.company, TID = nextId(), M_CREATE_USER = s.userkey)
        else find(s.company, r.s("m_task_key")) ?: return mapOf("update_result" to "N")
        if (type == "delete") {
            tasks.remove(t)
            return mapOf("update_result" to "Y")
        }
        t.M_TASK_TITLE = r.v("m_task_title")
        t.M_TASK_DESC = r.v("m_task_desc")
        t.M_TASK_MOMENT = r.v("m_task_moment")
        val keys = listOf(t.M_CREATE_USER) + jsonArray(r.s("task_members_list")).map { it.asJsonObject.str("m_agent_key") } +
            t.members.filterValues { it.complete == "Y" }.keys
        t.members = keys.filter { it.isNotEmpty() }.distinct().associateWithTo(LinkedHashMap()) { k ->
            t.members[k] ?: if (k == t.M_CREATE_USER) TaskMember("Y") else TaskMember()
        }
        if (type == "add") {
            tasks += t
            Logs.created(s, "T", t.TID, t.M_TASK_TITLE, emptyList(), t.members.keys.toList(), t.M_TASK_DESC, t.M_TASK_MOMENT, t.M_TASK_MOMENT)
        }
        return mapOf("update_result" to "Y", "task_id" to t.TID)
    }

    /** The user's answer: join_flag Y/N, complete_flag Y/N. */
    private fun update(r: Req): Any {
        val s = r.session()
        val t = find(s.company, r.s("task_id")) ?: return mapOf("update_result" to "N")
        val m = t.members.getOrPut(r.s("login_name").ifEmpty { s.userkey }) { TaskMember() }
        r.v("join_flag").takeIf { it.isNotEmpty() }?.let { m.join = it }
        r.v("complete_flag").takeIf { it.isNotEmpty() }?.let { m.complete = it }
        return mapOf("update_result" to "Y")
    }
}
