/*
 * Stand-in for the app's backend server, written from the app's own calls (data/ApiService.kt and
 * the DTOs beside it), not from any published server. It listens on 127.0.0.1 on a free port
 * (okhttp3 MockWebServer with a Dispatcher), checks the bearer token on every call but login,
 * keeps all state in memory, loaded fresh from the seed file, and answers with the app's own DTO
 * classes through Gson. Uploaded files are served back under /uploads/NAME.
 * Use: `val server = StubServer().start(); Api.setBaseUrl(server.url); ...; server.stop()`.
 */
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress

class StubServer(private val seedFile: File = File("stubs/server/seed.json")) {
    private val web = MockWebServer()
    internal val st = State()
    internal val gson = Gson()
    private val routes = mutableListOf<Route>()

    /** "http://127.0.0.1:PORT/", valid after start(). */
    lateinit var url: String
        private set

    fun start(): StubServer {
        st.load(seedFile)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${web.port}/"
        return this
    }

    fun stop() = web.shutdown()

    internal class Route(val method: String, val regex: Regex, val open: Boolean, val h: Call.() -> Any)

    internal fun get(path: String, open: Boolean = false, h: Call.() -> Any) = add("GET", path, open, h)
    internal fun post(path: String, open: Boolean = false, h: Call.() -> Any) = add("POST", path, open, h)
    private fun add(m: String, path: String, open: Boolean, h: Call.() -> Any) {
        routes += Route(m, Regex(path.replace("{id}", "(\\d+)").replace("{name}", "([^/]+)")), open, h)
    }

    private fun handle(rec: RecordedRequest): MockResponse {
        val path = rec.requestUrl?.encodedPath?.trimStart('/') ?: ""
        for (r in routes) {
            if (r.method != rec.method) continue
            val m = r.regex.matchEntire(path) ?: continue
            return try {
                val me = if (r.open) null else rec.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                    .let { synchronized(st) { st.tokens[it]?.let { id -> st.users[id] } } }
                    ?.takeIf { it.status == "approved" } ?: if (r.open) null else fail(401, "Unauthenticated.")
                if (path.startsWith("api/admin/") && me?.role != "admin") fail(403, "This action is unauthorized.")
                val call = Call(this, rec, m.groupValues.getOrNull(1) ?: "", me)
                when (val out = if (r.open) call.(r.h)() else synchronized(st) { call.(r.h)() }) {
                    is MockResponse -> out
                    else -> json(200, out)
                }
            } catch (e: Http) {
                json(e.code, mapOf("ok" to false, "message" to e.message))
            } catch (e: RuntimeException) { // a missing field in a request body, or a body that is not JSON
                json(422, mapOf("ok" to false, "message" to "The given data was invalid. (${e.javaClass.simpleName})"))
            }
        }
        return json(404, mapOf("ok" to false, "message" to "Not found."))
    }

    internal fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /** Keeps an uploaded file and returns the URL it is served back at. */
    internal fun store(p: Part): String {
        if (p.bytes.size > st.uploadMaxMb * 1024L * 1024L) fail(422, "The file may not be greater than ${st.uploadMaxMb} MB.")
        val name = "${st.nextId()}-" + (p.filename ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")
        st.uploads[name] = Upload(p.bytes, typeOf(p))
        return "${url}uploads/$name"
    }

    /** The part's own content type, else one from its file name (a wildcard such as image/any is no type to serve). */
    internal fun typeOf(p: Part): String = p.type?.takeIf { '*' !in it }
        ?: TYPES[p.filename?.substringAfterLast('.', "")?.lowercase()]
        ?: if (p.type?.startsWith("video") == true) "video/mp4" else "image/jpeg"

    private fun serve(bytes: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    init {
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        social(); chat(); rooms(); admin()
        get("uploads/{name}", open = true) {
            st.uploads[param]?.let { serve(it.bytes, it.type) } ?: fail(404, "No such file.")
        }
        // The seeded live streams are started outside the app; their playback URL is a live HLS
        // playlist here that has no segments yet.
        get("live/{id}/index.m3u8", open = true) {
            serve("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n".toByteArray(), "application/vnd.apple.mpegurl")
        }
    }

    private companion object {
        val TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "webp" to "image/webp", "mp4" to "video/mp4", "webm" to "video/webm", "3gp" to "video/3gpp", "mov" to "video/quicktime",
        )
    }
}

internal class Http(val code: Int, message: String) : Exception(message)
internal fun fail(code: Int, message: String): Nothing = throw Http(code, message)

internal class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text get() = String(bytes)
}

/** One request as a handler sees it: the path's {id}, the signed-in user, query, JSON and parts. */
internal class Call(val srv: StubServer, private val rec: RecordedRequest, val param: String, private val user: User?) {
    val st get() = srv.st
    val me: User get() = user!!
    val id: Int get() = param.toInt()
    val url: HttpUrl get() = rec.requestUrl!!

    fun query(name: String) = url.queryParameter(name)
    fun intQuery(name: String) = query(name)?.toIntOrNull() ?: 0

    fun <T> body(c: Class<T>): T = srv.gson.fromJson(rec.body.clone().readUtf8(), c) ?: fail(422, "The request has no body.")
    val json: JsonObject by lazy { JsonParser.parseString(rec.body.clone().readUtf8()).asJsonObject }

    val parts: Map<String, Part> by lazy {
        val boundary = rec.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(422, "Expected multipart/form-data.")
        val out = linkedMapOf<String, Part>()
        MultipartReader(rec.body.clone(), boundary).use { reader ->
            var p = reader.nextPart()
            while (p != null) {
                val cd = p.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(cd)?.groupValues?.get(1)
                val filename = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                val bytes = p.body.readByteArray()
                if (name != null) out[name] = Part(name, filename, p.headers["Content-Type"], bytes)
                p = reader.nextPart()
            }
        }
        out
    }

    fun text(name: String) = parts[name]?.text
    fun isMultipart() = rec.getHeader("Content-Type")?.startsWith("multipart/") == true
    val token get() = rec.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()

    /** The uploaded file: the part that carries a filename, whatever the caller named it. */
    fun file(): Part = parts.values.firstOrNull { it.filename != null } ?: fail(422, "A file is required.")

    /** Pages of ten, newest first, with next_page while more remain. */
    fun <T> page(items: List<T>): Pair<List<T>, Int?> {
        val page = (query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val from = ((page - 1) * PAGE).coerceAtMost(items.size)
        val to = (from + PAGE).coerceAtMost(items.size)
        return items.subList(from, to) to (if (to < items.size) page + 1 else null)
    }

    companion object { const val PAGE = 10 }
}
