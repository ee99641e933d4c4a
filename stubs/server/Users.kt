// Stand-in for the server's users: companies, users and pending users, the hierarchy tree, profile pictures and the user form options.
package agencyserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

data class UserRec(
    var company: String = "",
    var userkey: String = "",
    var password: String = "",
    var desc: String = "",
    var securityKey: String = "",
    var email: String = "",
    var active: String = "Y",
    var profilePic: String = "",
    var upline: String = "",
    var title: String = "",
    var region: String = "",
    var division: String = "",
    var contractDate: String = "",
    var contractMonth: String = "",
    var clientCompany: String = "",
    var createUser: String = ""
)

object Users : Module {
    val users = ArrayList<UserRec>()
    val pending = ArrayList<UserRec>()
    private var companies = JsonArray()
    private var fields = JsonObject()

    override fun reset(seed: JsonObject) {
        companies = seed.arr("companies")
        fields = seed.getAsJsonObject("user_fields") ?: JsonObject()
        users.clear()
        seed.arr("users").mapTo(users) { gson.fromJson(it, UserRec::class.java) }
        pending.clear()
        seed.arr("pending_users").mapTo(pending) { gson.fromJson(it, UserRec::class.java) }
    }

    fun find(company: String, userkey: String): UserRec? = users.firstOrNull { it.company == company && it.userkey == userkey }

    fun inCompany(company: String): List<UserRec> = users.filter { it.company == company }

    /** The seed's company entry for a code as typed (trimmed, any case). */
    fun company(code: String): JsonObject? = companies.map { it.asJsonObject }.firstOrNull { it.str("code").equals(code.trim(), true) }

    fun companyCode(code: String): String = company(code)?.str("code") ?: code.trim()

    fun agentJson(u: UserRec): JsonObject = JsonObject().apply {
        addProperty("USERKEY", u.userkey)
        addProperty("USERDESC", u.desc)
        addProperty("SECURITYKEY", u.securityKey)
        addProperty("USER_EMAIL", u.email)
        addProperty("COMPANY_ID", u.company)
        addProperty("ACTIVE", u.active)
        addProperty("M_PROFILE_PIC", u.profilePic)
        addProperty("M_REGION_KEY", u.region)
        addProperty("M_DIVISION_CODE", u.division)
        addProperty("M_TITLE_KEY", u.title)
        addProperty("M_RECRUITED_BY", u.upline)
        addProperty("M_CONTRACT_MONTH", u.contractMonth)
        addProperty("M_CLIENT_COMPANY", u.clientCompany)
    }

    /** The seed option of a user field ("M_TITLE_KEY", "M_REGION_KEY", ...) with that key_value. */
    private fun option(field: String, key: String): JsonObject? = fields.arr(field).map { it.asJsonObject }.firstOrNull { it.str("key_value") == key }

    private fun options(field: String) = fields.arr(field).map { mapOf("name" to it.asJsonObject.str("name"), "key_value" to it.asJsonObject.str("key_value")) }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetTreeList" to ::treeList,
        "AMS_ProfilePicHandler" to ::profilePic,
        "AMS_GetAgentList" to { r -> mapOf("agent_list" to inCompany(r.session().company).map(::agentJson)) },
        "AMS_GetUserList" to { r -> mapOf("user_list" to inCompany(r.session().company).map(::agentJson)) },
        "AMS_GetPendingUserList" to { r -> val c = r.session().company; mapOf("pending_user_list" to pending.filter { it.company == c }.map(::agentJson)) },
        "AMS_GetUserFieldComponent" to ::fieldComponent,
        "AMS_UserHandler" to ::userHandler,
        "AMS_PendingUserHandler" to ::pendingHandler
    )

    /** The user's own node and everyone recruited below it, through the upline links. */
    private fun treeList(r: Req): Any {
        val s = r.session()
        val all = inCompany(s.company).filter { it.securityKey != "CHATBOT" }
        val root = find(s.company, s.userkey) ?: return mapOf("agent_tree_list" to emptyList<Any>())
        val out = arrayListOf(root)
        var i = 0
        while (i < out.size) {
            val k = out[i++].userkey
            all.filterTo(out) { it.upline == k && it !in out }
        }
        return mapOf("agent_tree_list" to out.map { u ->
            mapOf(
                "AGENT_KEY" to u.userkey,
                "REGION_DESC" to (option("M_REGION_KEY", u.region)?.str("name") ?: u.region),
                "AGENT_NAME" to u.desc,
                "TITLE_DESC" to (option("M_TITLE_KEY", u.title)?.str("name") ?: u.title),
                "DIRECT_COUNT" to out.count { it !== root && it.upline == u.userkey }.toString(),
                // the root's own recruiter is left out, so an upline loop cannot nest the root under itself
                "M_RECRUITED_BY" to if (u === root) "" else u.upline,
                "TITLE_LEVEL" to (option("M_TITLE_KEY", u.title)?.str("level") ?: "")
            )
        })
    }

    private fun profilePic(r: Req): Any {
        val s = r.session()
        val u = find(s.company, s.userkey)!!
        r.files.firstOrNull()?.let { u.profilePic = saveUpload(it) }
        return mapOf("profile_pic_url" to u.profilePic)
    }

    private fun fieldComponent(r: Req): Any {
        val c = companyCode(r.s("company_id"))
        val recruiters = inCompany(c).filter { it.securityKey != "CHATBOT" && it.active == "Y" }.sortedBy { it.desc }
        return mapOf(
            "s_user.SECURITYKEY" to options("SECURITYKEY"),
            "s_user.M_TITLE_KEY" to options("M_TITLE_KEY"),
            "s_user.M_DIVISION_CODE" to options("M_DIVISION_CODE"),
            "s_user.M_RECRUITED_BY" to recruiters.map { mapOf("name" to it.desc, "key_value" to it.userkey) },
            "s_user.M_CLIENT_COMPANY" to options("M_CLIENT_COMPANY")
        )
    }

    /** add: a pending user completing the QR sign-up (no session; initial password "password"), or an admin's add; modify: an existing user. */
    private fun userHandler(r: Req): Any {
        val key = r.s("userkey").trim()
        val u: UserRec
        when (r.s("type")) {
            "add" -> {
                val p = pending.firstOrNull { it.company == companyCode(r.s("company_id")) && it.userkey == key }
                val company = p?.company ?: r.session().company
                if (key.isEmpty() || find(company, key) != null) return mapOf("update_result" to "N")
                u = UserRec(company = company, userkey = key, password = "password", profilePic = p?.profilePic ?: "", createUser = p?.createUser ?: "")
                users += u
                pending.remove(p)
            }
            "modify" -> u = find(r.session().company, key) ?: return mapOf("update_result" to "N")
            else -> return mapOf("update_result" to "N")
        }
        u.desc = r.s("userdesc")
        u.active = r.s("active").ifEmpty { "Y" }
        u.region = r.s("m_region_key")
        u.division = r.s("m_division_code")
        u.upline = r.s("m_recruited_by")
        u.securityKey = r.s("securitykey")
        u.title = r.s("m_title_key")
        u.email = r.s("user_email")
        u.clientCompany = r.s("m_client_company")
        u.contractMonth = r.s("m_contract_month")
        return mapOf("update_result" to "Y")
    }

    private fun pendingHandler(r: Req): Any {
        val s = r.session()
        val key = r.s("m_userkey").trim()
        when (r.s("type")) {
            "add" -> {
                if (key.isEmpty() || find(s.company, key) != null || pending.any { it.company == s.company && it.userkey == key }) return mapOf("update_result" to "N")
                pending += UserRec(
                    company = s.company, userkey = key, desc = r.s("m_userdesc"), securityKey = r.s("m_security_gp"), email = r.s("m_user_email"),
                    active = r.s("active").ifEmpty { "Y" }, upline = r.s("m_recruited_by"), title = r.s("m_title_key"), region = r.s("m_region_key"),
                    division = r.s("m_division_code"), contractMonth = r.s("m_contract_month"), clientCompany = r.s("m_client_company"),
                    createUser = r.s("m_create_user").ifEmpty { s.userkey }
                )
            }
            "delete" -> pending.removeIf { it.company == s.company && it.userkey == key }
            else -> return mapOf("update_result" to "N")
        }
        return mapOf("update_result" to "Y")
    }
}
