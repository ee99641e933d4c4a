// Stand-in for the server's groups: the user's groups, their members and admins, and group create/modify/delete with an icon.
package agencyserver

import com.google.gson.JsonObject

data class GroupRec(
    var company: String = "",
    var TID: String = "",
    var title: String = "",
    var description: String = "",
    var icon: String = "",
    var showFlag: String = "Y",
    var createUser: String = "",
    var createDate: String = "",
    var updateUser: String = "",
    var updateDate: String = "",
    var members: MutableList<String> = ArrayList(),
    var admins: MutableList<String> = ArrayList()
)

object Groups : Module {
    val groups = ArrayList<GroupRec>()

    override fun reset(seed: JsonObject) {
        groups.clear()
        seed.arr("groups").mapTo(groups) { gson.fromJson(it, GroupRec::class.java) }
    }

    fun all(company: String): List<GroupRec> = groups.filter { it.company == company }

    fun find(company: String, tid: String): GroupRec? = groups.firstOrNull { it.company == company && it.TID == tid }

    /** Admins and members of the group, each once. */
    fun memberKeys(company: String, groupTid: String): List<String> = find(company, groupTid)?.let { (it.admins + it.members).distinct() } ?: emptyList()

    fun ofUser(company: String, userkey: String): List<GroupRec> = all(company).filter { userkey in it.admins || userkey in it.members }

    /** TIDs of the groups the user administers (the main page's group_admin_list). */
    fun adminGroupIds(company: String, userkey: String): List<String> = all(company).filter { userkey in it.admins }.map { it.TID }

    /** A group in the app's Group model shape, M_IS_ADMIN as seen by userkey. */
    fun groupJson(g: GroupRec, userkey: String): JsonObject = JsonObject().apply {
        addProperty("M_SHOW_FLAG", g.showFlag)
        addProperty("M_UPDATE_USER", g.updateUser)
        addProperty("M_GROUP_DESCRIPTION", g.description)
        addProperty("M_UPDATE_DATE", g.updateDate)
        addProperty("M_CREATE_DATE", g.createDate)
        addProperty("M_GROUP_TITLE", g.title)
        addProperty("M_GROUP_ICON", g.icon)
        addProperty("MEMBER_COUNT", (g.admins + g.members).distinct().size.toString())
        addProperty("TID", g.TID)
        addProperty("M_IS_ADMIN", if (userkey in g.admins) "Y" else "N")
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetGroupList" to { r -> val s = r.session(); mapOf("group_list" to ofUser(s.company, s.userkey).map { groupJson(it, s.userkey) }) },
        "AMS_GetGroupMemberList" to ::memberList,
        "AMS_AddMutiGroupMember" to ::groupHandler
    )

    private fun memberList(r: Req): Any {
        val g = find(r.session().company, r.s("group_id")) ?: return mapOf("member_list" to emptyList<Any>())
        return mapOf("member_list" to (g.admins + g.members).distinct().map { k ->
            mapOf(
                "M_UPDATE_USER" to g.updateUser.ifEmpty { g.createUser }, "M_AGENT_KEY" to k, "M_UPDATE_DATE" to g.updateDate.ifEmpty { g.createDate },
                "M_CREATE_DATE" to g.createDate, "M_GROUP_KEY" to g.TID, "TID" to "${g.TID}-$k", "M_IS_ADMIN" to if (k in g.admins) "Y" else "N"
            )
        })
    }

    /** agent_list is `[{"m_agent_key":..,"m_is_admin":"Y"|"N"},..]`; a file part, if any, is the new icon. */
    private fun groupHandler(r: Req): Any {
        val s = r.session()
        val type = r.s("type")
        val g = if (type == "add") GroupRec(company = s.company, TID = nextId(), createUser = s.userkey, createDate = now()).also { groups += it }
        else find(s.company, r.s("m_group_key")) ?: return mapOf("member_list_update_result" to "N", "group_id" to "")
        if (type == "delete") groups.remove(g)
        else {
            val list = jsonArray(r.s("agent_list")).map { it.asJsonObject }
            g.admins = list.filter { it.str("m_is_admin") == "Y" }.map { it.str("m_agent_key") }.distinct().toMutableList()
            g.members = list.filter { it.str("m_is_admin") != "Y" }.map { it.str("m_agent_key") }.filter { it !in g.admins }.distinct().toMutableList()
            g.title = r.s("m_group_title")
            g.description = r.s("m_group_description")
            r.files.firstOrNull()?.let { g.icon = saveUpload(it) }
            g.updateUser = s.userkey
            g.updateDate = now()
        }
        return mapOf("member_list_update_result" to "Y", "group_id" to g.TID)
    }
}
