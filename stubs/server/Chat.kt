// Stand-in for the server's chat: stored messages, the chat-room list, history, search, attachments, likes, the chatbot library and the chat WebSocket.
package agencyserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object Chat : Module {
    /** Every message in the app's ChatMessage shape, plus company_id; oldest first. */
    val messages = ArrayList<JsonObject>()
    private val likes = HashMap<String, MutableSet<String>>()
    private var options = listOf<JsonObject>()
    private var greeting = ""

    private class Conn(var company: String, var userkey: String = "")

    private val conns = ConcurrentHashMap<WebSocket, Conn>()

    private val keys = listOf(
        "M_FILE_URL", "M_MESSAGE_DTL", "M_GROUP_DIRECT_FLAG", "M_MESSAGE_TO", "M_FILE_FLAG", "M_FILE_TYPE",
        "M_MESSAGE_FROM", "M_GROUP_ID", "M_MESSAGE_FROM_DESC", "M_TYPE_TID", "M_PROFILE_PIC", "M_FILE_DESC"
    )

    override fun reset(seed: JsonObject) {
        messages.clear()
        likes.clear()
        val lib = seed.getAsJsonObject("chat_library") ?: JsonObject()
        greeting = lib.str("greeting")
        options = lib.arr("options").map { it.asJsonObject }
        for (m in seed.arr("messages").map { it.asJsonObject }) {
            val company = m.str("company")
            val from = Users.find(company, m.str("from"))
            store(company, JsonObject().apply {
                addProperty("M_MESSAGE_FROM", m.str("from"))
                addProperty("M_MESSAGE_TO", m.str("to"))
                addProperty("M_GROUP_DIRECT_FLAG", m.str("flag"))
                addProperty("M_GROUP_ID", if (m.str("flag") == "G") m.str("to") else "")
                addProperty("M_MESSAGE_DTL", m.str("text"))
                addProperty("M_MESSAGE_FROM_DESC", from?.desc ?: "")
                addProperty("M_PROFILE_PIC", from?.profilePic ?: "")
            }, m.str("time"))
        }
        // Closed off this thread: a closing connection holds its own lock while its onClose waits for Server.lock.
        val old = conns.keys.toList()
        conns.clear()
        Thread { old.forEach { it.close() } }.start()
    }

    private fun inRoom(m: JsonObject, company: String, flag: String, me: String, to: String) =
        m.str("company_id") == company && m.str("M_GROUP_DIRECT_FLAG") == flag &&
            if (flag == "G") m.str("M_MESSAGE_TO") == to
            else setOf(m.str("M_MESSAGE_FROM"), m.str("M_MESSAGE_TO")) == setOf(me, to)

    private fun room(company: String, flag: String, me: String, to: String) = messages.filter { inRoom(it, company, flag, me, to) }

    /** Fills MESSAGE_TID, M_SENT_TIME, M_MESSAGE_GROUP_SEQ (per conversation) and the blanks, and keeps it. */
    private fun store(company: String, m: JsonObject, time: String = now()): JsonObject {
        for (k in keys) if (m.get(k) == null || m.get(k).isJsonNull) m.addProperty(k, "")
        val flag = m.str("M_GROUP_DIRECT_FLAG")
        val seq = room(company, flag, m.str("M_MESSAGE_FROM"), m.str("M_MESSAGE_TO")).maxOfOrNull { it.str("M_MESSAGE_GROUP_SEQ").toLong() } ?: 0L
        m.addProperty("MESSAGE_TID", nextId())
        m.addProperty("M_SENT_TIME", time)
        m.addProperty("M_MESSAGE_GROUP_SEQ", (seq + 1).toString())
        m.addProperty("M_DELETE_FLAG", "N")
        m.addProperty("M_LIKECOUNT", "0")
        m.addProperty("WASLIKE", "N")
        m.addProperty("company_id", company)
        m.addProperty("userkey", if (flag == "D") m.str("M_MESSAGE_TO") else "")
        if (m.str("M_FILE_FLAG").isEmpty()) m.addProperty("M_FILE_FLAG", "N")
        messages += m
        return m
    }

    /** A message as user me sees it: with its like count and whether me liked it. */
    private fun view(m: JsonObject, me: String) = m.deepCopy().apply {
        addProperty("M_LIKECOUNT", (likes[m.str("MESSAGE_TID")]?.size ?: 0).toString())
        addProperty("WASLIKE", if (likes[m.str("MESSAGE_TID")]?.contains(me) == true) "Y" else "N")
    }

    /** The chat-room list rows (app model Chat) of a user: each of their groups, and each person they have messages with. */
    fun titleList(company: String, me: String): List<Map<String, Any>> {
        val rows = ArrayList<Map<String, Any>>()
        fun row(flag: String, to: String, desc: String, pic: String, since: String) {
            val last = room(company, flag, me, to).lastOrNull() ?: JsonObject()
            rows += mapOf(
                "GROUP_TYPE" to flag, "SENT_TIME" to last.str("M_SENT_TIME").ifEmpty { since }, "MESSAGE_TO" to to,
                "MESSAGE_DTL" to last.str("M_MESSAGE_DTL"), "PROFILE_PIC" to pic, "MESSAGE_DESC" to desc,
                "M_FILE_TYPE" to last.str("M_FILE_TYPE"), "M_FILE_FLAG" to last.str("M_FILE_FLAG"),
                "M_MESSAGE_GROUP_SEQ" to (last.str("M_MESSAGE_GROUP_SEQ").toLongOrNull() ?: 0L), "M_DELETE_FLAG" to last.str("M_DELETE_FLAG")
            )
        }
        for (g in Groups.ofUser(company, me)) row("G", g.TID, g.title, g.icon, g.createDate)
        val peers = messages.filter { it.str("company_id") == company && it.str("M_GROUP_DIRECT_FLAG") == "D" }
            .mapNotNull { if (it.str("M_MESSAGE_FROM") == me) it.str("M_MESSAGE_TO") else if (it.str("M_MESSAGE_TO") == me) it.str("M_MESSAGE_FROM") else null }.distinct()
        for (p in peers) Users.find(company, p).let { row("D", p, it?.desc ?: p, it?.profilePic ?: "", "") }
        return rows
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetChatGroupList" to { r -> val s = r.session(); mapOf("chat_title_list" to titleList(s.company, s.userkey)) },
        "AMS_GetChatMessage" to { r ->
            val s = r.session()
            val list = room(s.company, r.s("m_group_direct_flag"), s.userkey, r.s("m_message_to")).asReversed()
            val start = r.s("m_page_start_index").toIntOrNull() ?: 0
            mapOf("message_list" to list.drop(start).take(r.s("m_page_size").toIntOrNull() ?: 20).map { view(it, s.userkey) })
        },
        "AMS_GetChatMessageBySearch" to { r ->
            val s = r.session()
            val text = r.s("m_search_text")
            val list = room(s.company, r.s("m_group_direct_flag"), s.userkey, r.s("m_message_to")).asReversed()
            mapOf("message_list" to list.filter { it.str("M_DELETE_FLAG") != "Y" && text.isNotEmpty() && it.str("M_MESSAGE_DTL").contains(text, true) }.map { view(it, s.userkey) })
        },
        "AMS_MessageAttachment" to { r -> r.session(); mapOf("file_url" to (r.files.map(::saveUpload).firstOrNull() ?: "")) },
        "AMS_GetChatLibrary" to { r -> r.session(); mapOf("chat_library_list" to children(r.s("tid"))) },
        "AMS_AddLikeToMessageNow" to { r ->
            val s = r.session()
            val m = messages.firstOrNull { it.str("company_id") == s.company && it.str("MESSAGE_TID") == r.s("msg_tid") }
            if (m != null) likes.getOrPut(r.s("msg_tid")) { HashSet() }.add(s.userkey)
            mapOf("update_result" to if (m != null) "Y" else "N")
        }
    )

    /** The chatbot options under a parent option ("" = the first menu), in the app's ChatOption shape. */
    private fun children(parent: String) = options.filter { it.str("parent") == parent }.map { o ->
        mapOf("M_HAVE_NEXT" to if (options.any { it.str("parent") == o.str("TID") }) "Y" else "N", "M_PARENT_ID" to parent, "M_CHAT_DESC" to o.str("desc"), "TID" to o.str("TID"))
    }

    /**
     * Over TLS (wss) when [ssl] is given: a TLS front on [address] hands each connection on to the
     * WebSocket server behind it on the next port (this WebSocket library's own TLS server stalls
     * on later connections).
     */
    fun startSocket(address: InetSocketAddress, ssl: SSLContext?) {
        val inner = if (ssl == null) address else InetSocketAddress(address.address, address.port + 1)
        object : WebSocketServer(inner) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                conns[conn] = Conn(Users.companyCode(URLDecoder.decode(handshake.resourceDescriptor.substringAfterLast('/'), "UTF-8")))
            }

            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
                val c = conns.remove(conn) ?: return
                synchronized(Server.lock) { online(c.company) }
            }

            override fun onMessage(conn: WebSocket, message: String) {
                try {
                    synchronized(Server.lock) { frame(conn, JsonParser().parse(message).asJsonObject) }
                } catch (e: Exception) {
                    System.err.println("agencyserver: bad WebSocket frame $message")
                    e.printStackTrace()
                }
            }

            override fun onError(conn: WebSocket?, ex: Exception) {
                ex.printStackTrace()
            }

            override fun onStart() {}
        }.start()
        if (ssl == null) return
        val front = ssl.serverSocketFactory.createServerSocket(address.port, 50, address.address)
        thread(isDaemon = true) {
            while (true) {
                val outside = front.accept()
                val behind = Socket(inner.address, inner.port)
                pump(outside.getInputStream(), behind.getOutputStream(), outside, behind)
                pump(behind.getInputStream(), outside.getOutputStream(), outside, behind)
            }
        }
    }

    private fun pump(from: InputStream, to: OutputStream, vararg sockets: Socket) = thread(isDaemon = true) {
        try { from.copyTo(to) } catch (e: Exception) {} finally { sockets.forEach { it.close() } }
    }

    private fun frame(conn: WebSocket, o: JsonObject) {
        val c = conns[conn] ?: return
        if (o.str("company_id").isNotEmpty()) c.company = Users.companyCode(o.str("company_id"))
        when (o.str("M_PROC_TYPE")) {
            "CHECKONLINE" -> {
                c.userkey = o.str("login_name").trim()
                online(c.company)
            }
            "message" -> post(c.company, o)
            "DELMSG" -> {
                val m = messages.firstOrNull { it.str("company_id") == c.company && it.str("MESSAGE_TID") == o.str("MESSAGE_TID") } ?: return
                m.addProperty("M_DELETE_FLAG", "Y")
                deliver(c.company, audience(c.company, m), JsonObject().apply { addProperty("type", "DELMSG"); add("message", m) })
            }
        }
    }

    private fun online(company: String) {
        val users = conns.values.filter { it.company == company && it.userkey.isNotEmpty() }.map { it.userkey }.distinct()
        val text = gson.toJson(mapOf("type" to "onlineUser", "users" to users.joinToString(",")))
        conns.forEach { (ws, c) -> if (c.company == company) send(ws, text) }
    }

    /** Who a message is for: the group's admins and members, or the two people; always the sender. */
    private fun audience(company: String, m: JsonObject): Set<String> =
        (if (m.str("M_GROUP_DIRECT_FLAG") == "G") Groups.memberKeys(company, m.str("M_MESSAGE_TO")) else listOf(m.str("M_MESSAGE_TO"))).toSet() + m.str("M_MESSAGE_FROM")

    private fun post(company: String, o: JsonObject) {
        val m = JsonObject()
        for (k in keys) o.get(k)?.let { m.add(k, it) }
        val sender = Users.find(company, o.str("M_MESSAGE_FROM"))
        if (m.str("M_PROFILE_PIC").isEmpty()) m.addProperty("M_PROFILE_PIC", sender?.profilePic ?: "")
        if (m.str("M_MESSAGE_FROM_DESC").isEmpty()) m.addProperty("M_MESSAGE_FROM_DESC", sender?.desc ?: "")
        store(company, m)
        deliver(company, audience(company, m), JsonObject().apply { addProperty("type", "message"); add("message", m) })
        val bot = Users.inCompany(company).firstOrNull { it.userkey.equals(m.str("M_MESSAGE_TO"), true) && it.securityKey == "CHATBOT" }
        if (bot != null && m.str("M_GROUP_DIRECT_FLAG") == "D") answer(company, bot, m.str("M_MESSAGE_FROM"), o.str("M_OPTION_ID"))
    }

    /** The chatbot's reply: the chosen option's answer and the options under it (the first menu again at a leaf, or for free text). */
    private fun answer(company: String, bot: UserRec, to: String, optionId: String) {
        val option = options.firstOrNull { optionId.isNotEmpty() && it.str("TID") == optionId }
        val next = children(option?.str("TID") ?: "").ifEmpty { children("") }
        val reply = store(company, JsonObject().apply {
            addProperty("M_MESSAGE_FROM", bot.userkey)
            addProperty("M_MESSAGE_TO", to)
            addProperty("M_GROUP_DIRECT_FLAG", "D")
            addProperty("M_MESSAGE_DTL", option?.str("answer") ?: greeting)
            addProperty("M_MESSAGE_FROM_DESC", bot.desc)
            addProperty("M_PROFILE_PIC", bot.profilePic)
        })
        deliver(company, setOf(to), JsonObject().apply { addProperty("type", "message"); add("message", reply); add("option_list", tree(next)) })
    }

    private fun deliver(company: String, to: Set<String>, frame: JsonObject) {
        val text = gson.toJson(frame)
        conns.forEach { (ws, c) -> if (c.company == company && c.userkey in to) send(ws, text) }
    }

    private fun send(ws: WebSocket, text: String) {
        try { ws.send(text) } catch (e: Exception) { System.err.println("agencyserver: WebSocket send failed: $e") }
    }
}
