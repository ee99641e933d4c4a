// Stand-in for the server's login and session servlets, the app-version check, the tax-app hand-off and the QR sign-up check.
package agencyserver

import com.google.gson.JsonObject
import java.util.UUID

object Auth : Module {
    var appVersion = ""

    override fun reset(seed: JsonObject) {
        appVersion = seed.str("app_version")
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_JSONLoginServlet" to ::login,
        "AMS_JSONLogoutServlet" to ::logout,
        "AMS_PasswordHandler" to ::password,
        "TMS_LoginAppetax" to { r ->
            val s = r.session()
            val u = Users.find(s.company, s.userkey)!!
            mapOf("AppToAppetaxSuccess" to "Y", "email" to u.email.ifEmpty { u.userkey }, "password" to u.password)
        },
        "AMS_GetAppVersion_App" to { _ -> mapOf("app_version" to mapOf("an_app_versoin" to appVersion)) },
        "AMS_GetSpecifyUserStatus" to { r ->
            val c = Users.companyCode(r.s("company_id"))
            mapOf("check_userexists" to if (Users.pending.any { it.company == c && it.userkey == r.s("userkey") }) "Y" else "N")
        }
    )

    private fun login(r: Req): Any {
        val company = Users.company(r.s("company_id")) ?: return mapOf("login_status" to "N")
        val u = Users.find(company.str("code"), r.s("login_name").trim())
        if (u == null || u.password.isEmpty() || u.password != r.s("login_password").trim() || u.active != "Y") return mapOf("login_status" to "N")
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(u.company, u.userkey, token)
        return linkedMapOf(
            "login_status" to "Y",
            "userdesc" to u.desc,
            "securitykey" to u.securityKey,
            "token" to token,
            "program_cate" to company.str("program_cate"),
            "contract_date" to u.contractDate,
            "banner_string" to company.str("banner_string"),
            "company_info" to mapOf("AGENCY_NAME" to company.str("AGENCY_NAME")),
            "profile_pic" to u.profilePic
        )
    }

    /** Ends the sessions of the named user (the app also logs out a saved account other than the current one), or the token's own. */
    private fun logout(r: Req): Any {
        val c = Users.companyCode(r.s("company_id"))
        val name = r.s("login_name").trim()
        sessions.values.removeIf { if (name.isEmpty()) it.token == r.s("token") else it.company == c && it.userkey == name }
        return mapOf("logout_status" to "Y")
    }

    /** type=resent gives the user a new password (there is no mail: it is printed on stderr); type=change needs the old one. */
    private fun password(r: Req): Any {
        when (r.s("type")) {
            "resent" -> {
                val u = Users.find(Users.companyCode(r.s("company_id")), r.s("login_name").trim()) ?: return mapOf("update_result" to "N")
                u.password = UUID.randomUUID().toString().replace("-", "").take(8)
                System.err.println("agencyserver: new password for ${u.company}/${u.userkey}: ${u.password}")
            }
            "change" -> {
                val s = r.session()
                val u = Users.find(s.company, s.userkey)!!
                if (u.password != r.s("ori_password") || r.s("new_password").isEmpty()) return mapOf("update_result" to "N")
                u.password = r.s("new_password")
            }
            else -> return mapOf("update_result" to "N")
        }
        return mapOf("update_result" to "Y")
    }
}
