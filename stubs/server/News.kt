// Stand-in for the server's news: the company's news items, each with an optional picture.
package agencyserver

import com.google.gson.JsonObject

data class NewsRec(
    var company: String = "",
    var TID: String = "",
    var M_TITLE: String = "",
    var M_DESC: String = "",
    var M_LINK: String = "",
    var M_SUBMIT_MONTH: String = "",
    var M_PERIOD: String = ""
)

object News : Module {
    val news = ArrayList<NewsRec>()

    override fun reset(seed: JsonObject) {
        news.clear()
        seed.arr("news").mapTo(news) { gson.fromJson(it, NewsRec::class.java) }
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetNewsList" to { r ->
            val c = r.session().company
            mapOf("news_list" to news.filter { it.company == c }.sortedByDescending { it.M_SUBMIT_MONTH }.map { wire(it, "company") })
        },
        "AMS_NewsHandler" to ::handler
    )

    /** add, modify or delete; a file part is the picture (m_link is always sent empty). */
    private fun handler(r: Req): Any {
        val s = r.session()
        val type = r.s("type")
        val n = if (type == "add") NewsRec(company = s.company, TID = nextId())
        else news.firstOrNull { it.company == s.company && it.TID == r.s("m_news_key") } ?: return mapOf("m_link" to "")
        if (type == "delete") {
            news.remove(n)
            return mapOf("m_link" to "")
        }
        n.M_TITLE = r.v("m_title")
        n.M_DESC = r.v("m_desc")
        n.M_SUBMIT_MONTH = r.v("m_submit_month")
        n.M_PERIOD = r.v("m_period")
        r.files.firstOrNull()?.let { n.M_LINK = saveUpload(it) }
        if (type == "add") news += n
        return mapOf("m_link" to n.M_LINK, "m_news_key" to n.TID)
    }
}
