// Stand-in for the app's server: servlets on every host over HTTPS (refused over HTTP), uploaded files, geocoding and the chat WebSocket, over an in-memory store seeded from one file.
package agencyserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

interface Module {
    fun reset(seed: JsonObject)
    val routes: Map<String, (Req) -> Any?>
}

class Upload(val part: String, val fileName: String, val contentType: String, val bytes: ByteArray)

class Session(val company: String, val userkey: String, val token: String)

class InvalidToken : RuntimeException("Invalid_Token")

class Req(val name: String, val fields: Map<String, String>, val files: List<Upload>, val body: String, val query: Map<String, String>) {
    val json: JsonObject by lazy {
        try { JsonParser().parse(body.trim()).asJsonObject } catch (e: Exception) { JsonObject() }
    }

    fun s(key: String): String {
        val e = json.get(key)
        if (e != null && !e.isJsonNull) return if (e.isJsonPrimitive && e.asJsonPrimitive.isString) e.asString else e.toString()
        return fields[key] ?: query[key] ?: ""
    }
}

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** Live sessions by token; login fills it, logout and Server.reset empty it. */
val sessions = ConcurrentHashMap<String, Session>()

fun Req.session(): Session = sessions[s("token")] ?: throw InvalidToken()

private val ids = AtomicLong(10000)

fun nextId(): String = ids.incrementAndGet().toString()

/** Now as `yyyy-MM-dd HH:mm:ss.S` (tenths of a second), the form java.sql.Timestamp.toString() gives. */
fun now(): String = System.currentTimeMillis().let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(it)) + "." + (it % 1000) / 100 }

/** Seed helpers: a string member ("" if missing), an array member (empty if missing). */
fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** Parses a JSON-array text field (e.g. `["12","15"]` or `[{"m_agent_key":..}]`); empty if not an array. */
fun jsonArray(text: String): JsonArray = try { JsonParser().parse(text).asJsonArray } catch (e: Exception) { JsonArray() }

private val uploadDir: File by lazy { java.nio.file.Files.createTempDirectory("agency-uploads").toFile().apply { deleteOnExit() } }

fun saveUpload(u: Upload): String {
    val id = nextId()
    val name = u.fileName.substringAfterLast('/').substringAfterLast('\\').ifEmpty { "file" }
    val dir = File(uploadDir, id).apply { mkdirs() }
    File(dir, name).writeBytes(u.bytes)
    return "http://x.elvovik.com/files/$id/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
}

object Server {
    val modules: List<Module> = listOf(Auth, Users, Groups, Chat, News, Events, Polls, Tasks, Schedule, Files, Awards, Targets, Submits, Landing, Logs)

    /** Every handler and WebSocket frame runs under this lock. */
    val lock = Any()
    private val routes = HashMap<String, (Req) -> Any?>()
    private var places = JsonArray()
    private var started = false

    /** Servlets that answer 500, as a server in trouble does; the tests set it and reset clears it. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Synchronized
    fun startOnce() {
        if (started) return
        reset()
        val pool = Executors.newCachedThreadPool()
        HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).apply { createContext("/") { handle(it) }; executor = pool; start() }
        val ks = System.getProperty("agency.server.keystore")
        if (ks == null) System.err.println("agencyserver: no agency.server.keystore, HTTPS not started")
        else HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext(ks))
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        Chat.startSocket(InetSocketAddress("127.0.0.1", 8080), ks?.let { sslContext(it) })
        started = true
    }

    fun reset() = synchronized(lock) {
        val seed = JsonParser().parse(File(System.getProperty("agency.server.seed", "stubs/server/seed.json")).readText()).asJsonObject
        sessions.clear()
        failing.clear()
        places = seed.arr("places")
        routes.clear()
        for (m in modules) {
            m.reset(seed)
            routes.putAll(m.routes)
        }
    }

    private fun sslContext(path: String): SSLContext {
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = form(ex.requestURI.rawQuery ?: "")
            val bytes = ex.requestBody.readBytes()
            when {
                path.startsWith("/servlet/") -> {
                    val req = request(path.removePrefix("/servlet/").trim('/'), ex.requestHeaders.getFirst("Content-Type"), bytes, query)
                    if (ex !is HttpsExchange) send(ex, 403, "text/plain", ByteArray(0))
                    else if (req.name in failing) send(ex, 500, "text/plain", ByteArray(0))
                    else send(ex, 200, "application/json; charset=utf-8", dispatch(req).toByteArray())
                }
                path.startsWith("/files/") -> {
                    val f = File(uploadDir, path.split('/')[2]).listFiles()?.firstOrNull()
                    if (f == null && path.startsWith("/files/seed/")) send(ex, 200, "image/png", placeholder(path))
                    else if (f == null) send(ex, 404, "text/plain", ByteArray(0))
                    else send(ex, 200, URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream", f.readBytes())
                }
                path.endsWith("/geocode/json") -> send(ex, 200, "application/json; charset=utf-8", gson.toJson(geocode(query)).toByteArray())
                else -> send(ex, 404, "text/plain", ByteArray(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try { send(ex, 200, "application/json", "{}".toByteArray()) } catch (ignored: Exception) {}
        } finally {
            ex.close()
        }
    }

    /** The seed's pictures (http://x.elvovik.com/files/seed/<name>.png): one solid square each, its colour taken from the name. */
    private fun placeholder(path: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val h = path.hashCode()
        img.createGraphics().apply { color = Color(80 + (h and 0x7f), 80 + ((h shr 8) and 0x7f), 80 + ((h shr 16) and 0x7f)); fillRect(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    fun dispatch(req: Req): String {
        val h = routes[req.name] ?: run {
            System.err.println("agencyserver: unknown servlet ${req.name}")
            return "{}"
        }
        return try {
            when (val r = synchronized(lock) { h(req) }) {
                null -> "{}"
                is String -> r
                else -> gson.toJson(r)
            }
        } catch (e: InvalidToken) {
            "{\"Invalid_Token\":\"Y\"}"
        } catch (e: Exception) {
            System.err.println("agencyserver: ${req.name} failed")
            e.printStackTrace()
            "{}"
        }
    }

    /** The body is JSON, multipart (boundary from the header, or from the body's first line) or urlencoded, whatever the Content-Type says. */
    private fun request(name: String, contentType: String?, bytes: ByteArray, query: Map<String, String>): Req {
        val body = String(bytes, Charsets.UTF_8)
        val fields = LinkedHashMap<String, String>()
        val files = ArrayList<Upload>()
        val trimmed = body.trimStart()
        if (!trimmed.startsWith("{") && !multipart(bytes, contentType, fields, files) && trimmed.contains('=')) fields.putAll(form(trimmed))
        return Req(name, fields, files, body, query)
    }

    private fun multipart(bytes: ByteArray, contentType: String?, fields: MutableMap<String, String>, files: MutableList<Upload>): Boolean {
        val text = String(bytes, Charsets.ISO_8859_1)
        var b = Regex("boundary=\"?([^\";\\s]+)\"?").find(contentType ?: "")?.groupValues?.get(1)
        if (b == null || !text.contains("--$b")) {
            val eol = text.indexOf("\r\n")
            if (!text.startsWith("--") || eol < 3) return false
            b = text.substring(2, eol)
        }
        for (p in text.split("--$b").drop(1)) {
            if (p.startsWith("--")) break
            val headEnd = p.indexOf("\r\n\r\n")
            if (headEnd < 0) continue
            val head = utf8(p.substring(0, headEnd))
            val content = p.substring(headEnd + 4).removeSuffix("\r\n")
            val part = Regex("(?<!file)name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            if (fileName != null) files += Upload(part, fileName, type, content.toByteArray(Charsets.ISO_8859_1))
            else fields[part] = utf8(content)
        }
        return true
    }

    private fun utf8(latin1: String) = String(latin1.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        decode(k) to decode(v)
    }

    private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { s }

    /** A plain geocoder: latlng= gives the coordinates back as the address; address= looks in the seed's place table, else derives a position from the text. A place listed without an address (open water) gives no results, as a real geocoder answers ZERO_RESULTS. */
    private fun geocode(q: Map<String, String>): Any {
        val lat: Double
        val lng: Double
        val address: String
        // Nothing here reads a key parameter, so any request is answered; Google's Geocoding API
        // answers REQUEST_DENIED when the key is missing or invalid.
        val latlng = q["latlng"]
        if (latlng != null) {
            val p = latlng.split(',').map { it.trim().toDoubleOrNull() ?: 0.0 }
            lat = p.getOrElse(0) { 0.0 }
            lng = p.getOrElse(1) { 0.0 }
            address = places.map { it.asJsonObject }.firstOrNull { Math.abs(it.get("lat").asDouble - lat) < 0.001 && Math.abs(it.get("lng").asDouble - lng) < 0.001 }
                ?.str("formatted_address") ?: String.format("%.6f,%.6f", lat, lng)
        } else {
            val text = (q["address"] ?: "").trim()
            val place = places.map { it.asJsonObject }.firstOrNull { text.isNotEmpty() && (text.contains(it.str("name"), true) || it.str("name").contains(text, true)) }
            if (place != null) {
                lat = place.get("lat").asDouble
                lng = place.get("lng").asDouble
                address = place.str("formatted_address")
            } else {
                // Text that matches no place still gets an OK result, at a position made from the
                // text's hash: each 16-bit half, 0 to 65535, is divided by 655350, so the offset
                // stays under 0.1 and the latitude falls between 22.2 and 22.3. A real geocoder
                // does not invent a position for text it does not know.
                val h = text.lowercase().hashCode()
                lat = 22.2 + (h and 0xffff) / 655350.0
                lng = 114.1 + ((h ushr 16) and 0xffff) / 655350.0
                address = text
            }
        }
        if (address.isEmpty()) return JsonObject().apply { add("results", JsonArray()); addProperty("status", "ZERO_RESULTS") }
        val location = JsonObject().apply { addProperty("lat", lat); addProperty("lng", lng) }
        val result = JsonObject().apply {
            addProperty("formatted_address", address)
            add("geometry", JsonObject().apply { add("location", location) })
        }
        // The reply holds at most one result, with only formatted_address and geometry.location.
        // Google's results also carry address_components, place_id and types, and a query can
        // match several results.
        return JsonObject().apply { add("results", JsonArray().apply { add(result) }); addProperty("status", "OK") }
    }
}

/** Turns a value into a JsonElement the same way replies are serialized. */
fun tree(v: Any?): JsonElement = gson.toJsonTree(v)
