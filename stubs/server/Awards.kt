// Stand-in for the server's awards: each year's award groups (a title with thresholds per production type) and the user's production toward them.
package agencyserver

import com.google.gson.JsonObject

data class AwardRec(
    var company: String = "",
    var M_PERIOD: String = "",
    var M_AWARD_TITLE: String = "",
    var M_AMOUNT: String = "0",
    var TID: String = "",
    var M_CAL_TYPE: String = "AFYP"
)

object Awards : Module {
    val awards = ArrayList<AwardRec>()

    override fun reset(seed: JsonObject) {
        awards.clear()
        seed.arr("awards").mapTo(awards) { gson.fromJson(it, AwardRec::class.java).apply { M_PERIOD = seedTime(M_PERIOD) } }
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetAwardYearList" to { r ->
            val c = r.session().company
            mapOf("award_year_list" to awards.filter { it.company == c }.map { it.M_PERIOD }.distinct().sortedDescending())
        },
        "AMS_GetAwardList" to { r ->
            val s = r.session()
            val year = r.s("year")
            mapOf(
                "award_list" to awards.filter { it.company == s.company && it.M_PERIOD == year }.map { wire(it, "company") },
                "agent_production_info" to prodTypes.associate { "M_$it" to figure(Submits.submitted(s.company, listOf(s.userkey), year, null, it)) }
            )
        },
        "AMS_AwardHandler" to ::handler
    )

    /** award_group_list is the year's whole new set, as JSON SubAward objects. */
    private fun handler(r: Req): Any {
        val s = r.session()
        val year = r.s("year")
        val list = jsonArray(r.s("award_group_list")).map { gson.fromJson(it, AwardRec::class.java) }
        awards.removeIf { it.company == s.company && it.M_PERIOD == year }
        list.forEach { a ->
            a.company = s.company
            a.M_PERIOD = a.M_PERIOD.ifEmpty { year }
            a.TID = a.TID.ifEmpty { nextId() }
            a.M_AMOUNT = a.M_AMOUNT.replace(",", "").ifEmpty { "0" }
            awards += a
        }
        return mapOf("update_result" to "Y")
    }
}
