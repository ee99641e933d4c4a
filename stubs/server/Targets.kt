// Stand-in for the server's targets: each agent's twelve monthly targets per year and production type, shown against what they submitted.
package agencyserver

import com.google.gson.JsonObject

data class TargetRec(
    var company: String = "",
    var agent: String = "",
    var year: String = "",
    var type: String = "",
    var months: MutableList<Double> = MutableList(12) { 0.0 }
)

object Targets : Module {
    val targets = ArrayList<TargetRec>()

    override fun reset(seed: JsonObject) {
        targets.clear()
        seed.arr("targets").mapTo(targets) { gson.fromJson(it, TargetRec::class.java).apply { year = seedTime(year) } }
    }

    /** The agents' target of a type for a year, or for one month of it (month null: the whole year). */
    fun target(company: String, agents: Collection<String>, year: String, month: Int?, type: String): Double =
        targets.filter { it.company == company && it.agent in agents && it.year == year && it.type == type }
            .sumOf { t -> if (month == null) t.months.sum() else t.months.getOrElse(month - 1) { 0.0 } }

    private fun row(type: String, year: String, m: List<Double>, rowType: String): Map<String, Any> =
        linkedMapOf<String, Any>("M_PROD_TYPE" to type, "M_YEAR" to year).apply { for (i in 0 until 12) put("M${i + 1}", m[i]); put("M_TYPE", rowType) }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetTargetRecordList" to { r ->
            val s = r.session()
            val mine = targets.filter { it.company == s.company && it.agent == s.userkey }
            val years = (mine.map { it.year } + Submits.ofAgent(s.company, s.userkey).map { it.M_YEAR }).distinct().sortedDescending()
            mapOf(
                "target_list" to mine.sortedBy { prodTypes.indexOf(it.type) }.map { row(it.type, it.year, it.months, "T") },
                "submit_list" to years.flatMap { y -> prodTypes.map { t -> row(t, y, List(12) { Submits.submitted(s.company, listOf(s.userkey), y, it + 1, t) }, "S") } }
            )
        },
        "AMS_AddTarget" to { r ->
            val s = r.session()
            val agent = r.s("m_agent").ifEmpty { s.userkey }
            val year = r.s("m_year")
            for (t in prodTypes) {
                val rec = targets.firstOrNull { it.company == s.company && it.agent == agent && it.year == year && it.type == t }
                    ?: TargetRec(s.company, agent, year, t).also { targets += it }
                rec.months = MutableList(12) { r.s("${t.lowercase()}_m_${it + 1}").replace(",", "").toDoubleOrNull() ?: 0.0 }
            }
            mapOf("update_result" to "Y")
        }
    )
}
