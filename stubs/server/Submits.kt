// Stand-in for the server's production submissions: each agent's monthly figures, and the sums the award, target and landing screens show.
package agencyserver

import com.google.gson.JsonObject

/** The production types, in the order the app lists them. */
val prodTypes = listOf("AFYP", "AFYC", "FYP", "FYC", "CASE", "HNP", "RECRUIT")

data class SubmitRec(
    var company: String = "",
    var TID: String = "",
    var M_AGENT: String = "",
    var M_YEAR: String = "",
    var M_MONTH: String = "",
    var M_AFYP: String = "0",
    var M_AFYC: String = "0",
    var M_FYP: String = "0",
    var M_FYC: String = "0",
    var M_CASE: String = "0",
    var M_HNP: String = "0",
    var M_RECRUIT: String = "0",
    var M_REMARKS: String = ""
) {
    fun amount(type: String): Double = when (type) {
        "AFYP" -> M_AFYP; "AFYC" -> M_AFYC; "FYP" -> M_FYP; "FYC" -> M_FYC; "CASE" -> M_CASE; "HNP" -> M_HNP; "RECRUIT" -> M_RECRUIT; else -> ""
    }.replace(",", "").toDoubleOrNull() ?: 0.0
}

/** A figure as plain number text ("1200", "350.5"). */
fun figure(d: Double): String = if (d == Math.floor(d) && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()

object Submits : Module {
    val submits = ArrayList<SubmitRec>()

    override fun reset(seed: JsonObject) {
        submits.clear()
        seed.arr("submits").mapTo(submits) { gson.fromJson(it, SubmitRec::class.java).apply { M_YEAR = seedTime(M_YEAR); M_MONTH = seedTime(M_MONTH) } }
    }

    /** What the agents submitted of a type in a year, or in one month of it (month null: the whole year). */
    fun submitted(company: String, agents: Collection<String>, year: String, month: Int?, type: String): Double =
        submits.filter { it.company == company && it.M_AGENT in agents && it.M_YEAR == year && (month == null || it.M_MONTH.toIntOrNull() == month) }.sumOf { it.amount(type) }

    fun ofAgent(company: String, agent: String) = submits.filter { it.company == company && it.M_AGENT == agent }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetSubmitYearMonthOverview" to { r ->
            val s = r.session()
            mapOf("submit_year_list" to ofAgent(s.company, s.userkey).map { it.M_YEAR to (it.M_MONTH.toIntOrNull() ?: 0) }.distinct()
                .sortedWith(compareByDescending<Pair<String, Int>> { it.first }.thenByDescending { it.second })
                .map { mapOf("M_YEAR" to it.first, "M_MONTH" to it.second.toString()) })
        },
        "AMS_GetSubmitRecordList" to { r ->
            val s = r.session()
            mapOf("submit_list" to ofAgent(s.company, s.userkey).filter { it.M_YEAR == r.s("year") && it.M_MONTH.toIntOrNull() == r.s("month").toIntOrNull() }
                .map { wire(it, "company") })
        },
        "AMS_AddSubmit" to { r ->
            val s = r.session()
            fun n(k: String) = r.v(k).ifEmpty { "0" }
            submits += SubmitRec(
                s.company, nextId(), r.v("m_agent").ifEmpty { s.userkey }, r.v("m_year"), (r.v("m_month").toIntOrNull() ?: 0).toString(),
                n("m_afyp"), n("m_afyc"), n("m_fyp"), n("m_fyc"), n("m_case"), n("m_hnp"), n("m_recruit"), r.v("m_remarks")
            )
            mapOf("update_result" to "Y")
        }
    )
}
