// Server stand-in for tests and runs: a small in-memory replacement for the app's HTTP server on 127.0.0.1.
package top.draravik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HttpError(val code: Int, message: String) : RuntimeException(message)

fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

enum class Access { PUBLIC, USER, ADMIN }

/** One request: the signed-in user (if any), path parameters, query and JSON body. */
class Call(val userOrNull: User?, val path: Map<String, String>, val query: Map<String, String>, val body: JsonObject) {
    val user: User get() = userOrNull ?: fail(401, "未登录或登录已过期")
    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun dbl(key: String): Double? = str(key)?.toDoubleOrNull()
    fun int(key: String): Int? = dbl(key)?.toInt()
    fun bool(key: String): Boolean? = str(key)?.toBooleanStrictOrNull()
    fun list(key: String): List<String>? =
        (body[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
    fun id(key: String = "id"): Long = path[key]?.toLongOrNull() ?: fail(404, "记录不存在")
}

const val MINUTE = 60_000L
const val HOUR = 3_600_000L
const val DAY = 86_400_000L
val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

fun now(): Long = System.currentTimeMillis()
fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).truncatedTo(ChronoUnit.SECONDS).toString() }
fun shDate(ms: Long): String = LocalDate.ofInstant(Instant.ofEpochMilli(ms), SHANGHAI).toString()
fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

fun js(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> error("cannot encode ${v::class}")
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to js(it.second) })

/** A system property, else an environment variable. */
fun setting(property: String, env: String): String? = System.getProperty(property) ?: System.getenv(env)

/** Bank codes and names the app knows (util/BankCatalog.kt). */
val BANKS = linkedMapOf(
    "CZB-JCJ" to "浙商银行",
    "ICBC-JCJ" to "工商银行",
    "CMBC-JCJ" to "民生银行",
    "CGB-JCJ0" to "广发银行",
    "CIB-JCJ0" to "兴业银行",
    "CNCB-JCJ" to "中信银行",
)

/**
 * Settings: admin emails from `stub.admins` / STUB_ADMINS (comma-separated), tick interval from
 * `stub.tickMs` / STUB_TICK_MS (default 3000, 0 = only [tick] calls), files of
 * assets/downloads/ from `stub.downloads` / STUB_DOWNLOADS (default stubs/downloads).
 * All state is public so tests can read and change it.
 */
class StubServer(
    val admins: MutableSet<String> = (setting("stub.admins", "STUB_ADMINS") ?: "")
        .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toMutableSet(),
    val tickMs: Long = setting("stub.tickMs", "STUB_TICK_MS")?.toLongOrNull() ?: 3_000L,
    var downloadsDir: File = File(setting("stub.downloads", "STUB_DOWNLOADS") ?: "stubs/downloads"),
) {
    val random = Random.Default
    val seq = AtomicLong(1000)
    var inviteRewardDays = 7
    var trialDays = 15

    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, String>()           // token -> user id
    val captchaCodes = ConcurrentHashMap<String, String>()     // captchaId -> code shown in the SVG
    val captchaTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val otpCodes = ConcurrentHashMap<String, String>()         // email -> 6-digit code

    val quotes = LinkedHashMap<String, Quote>()
    val ticks = ConcurrentHashMap<String, MutableList<Tick>>()
    val dayBars = ConcurrentHashMap<String, java.util.TreeMap<String, DayBar>>()

    val rules = ConcurrentHashMap<Long, Rule>()
    val appAlerts = ConcurrentHashMap<Long, AppAlert>()
    val pushLogs = CopyOnWriteArrayList<PushLog>()
    val holdings = ConcurrentHashMap<Long, Holding>()
    val trades = CopyOnWriteArrayList<Trade>()
    val plans = mutableListOf(
        Plan("p30", "1个月", 30, 3.99, "月度会员"),
        Plan("p90", "3个月", 90, 12.99, "季度会员"),
        Plan("p365", "1年", 365, 47.99, "年度会员"),
        Plan("plife", "买断", 36500, 158.99, "终身会员"),
    )
    val orders = ConcurrentHashMap<String, Order>()
    val keyStock = CopyOnWriteArrayList<KeyCode>()
    val compensationLogs = CopyOnWriteArrayList<CompensationLog>()
    val issues = ConcurrentHashMap<Long, Issue>()

    internal val streams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var timer: ScheduledExecutorService? = null

    var baseUrl: String = ""
        private set

    init {
        backfill(now())
        accountRoutes()
        priceRoutes()
        alertRoutes()
        holdingRoutes()
        rechargeRoutes()
        feedbackRoutes()
        adminRoutes()
    }

    private class Route(val method: String, val parts: List<String>, val access: Access, val handler: Call.() -> Any?)

    fun route(method: String, path: String, access: Access = Access.USER, handler: Call.() -> Any?) {
        routes += Route(method, path.split('/'), access, handler)
    }

    fun nextId(): Long = seq.incrementAndGet()

    /** One price tick now; banks named in [set] move to the given price, the others by a random step. */
    fun tick(set: Map<String, Double> = emptyMap()) = feedTick(set)

    fun start(port: Int = 0): StubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}"
        if (tickMs > 0) {
            timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-tick").apply { isDaemon = true } }
                .also { it.scheduleAtFixedRate({ runCatching { tick() } }, tickMs, tickMs, TimeUnit.MILLISECONDS) }
        }
        return this
    }

    fun stop() {
        timer?.shutdownNow()
        timer = null
        streams.forEach { it.offer(STREAM_END) }
        http?.stop(0)
        http = null
    }

    fun userFor(exchange: HttpExchange): User? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ")) return null
        return tokens[header.removePrefix("Bearer ").trim()]?.let { users[it] }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.trim('/')
            val segments = path.split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
            val method = exchange.requestMethod
            if (method == "GET" && path == "api/auth/prices/stream") {
                userFor(exchange) ?: fail(401, "未登录或登录已过期")
                stream(exchange)
                return
            }
            if (method == "GET" && segments.size == 3 && segments[0] == "assets" && segments[1] == "downloads") {
                download(exchange, segments[2])
                return
            }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            val route = routes.firstOrNull { r ->
                r.method == method && r.parts.size == segments.size &&
                    r.parts.indices.all { i -> r.parts[i] == segments[i] || r.parts[i].startsWith("{") }
            } ?: fail(404, "接口不存在")
            val params = route.parts.indices.filter { route.parts[it].startsWith("{") }
                .associate { route.parts[it].trim('{', '}') to segments[it] }
            val user = userFor(exchange)
            if (route.access != Access.PUBLIC && user == null) fail(401, "未登录或登录已过期")
            if (route.access == Access.ADMIN && user?.role != "admin") fail(403, "无权限")
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else
                runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: fail(400, "请求格式错误")
            val result = synchronized(this) { route.handler(Call(user, params, query, body)) }
            send(exchange, 200, js(result).toString())
        } catch (e: HttpError) {
            send(exchange, e.code, obj("error" to e.message).toString())
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, obj("error" to "服务器内部错误").toString())
        }
    }

    private fun download(exchange: HttpExchange, name: String) {
        val file = File(downloadsDir, name)
        if (name.startsWith(".") || !file.isFile) fail(404, "文件不存在")
        val type = if (name.endsWith(".json")) "application/json; charset=utf-8" else "application/vnd.android.package-archive"
        exchange.responseHeaders.add("Content-Type", type)
        val bytes = file.readBytes()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun send(exchange: HttpExchange, code: Int, json: String) {
        runCatching {
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    companion object {
        internal const val STREAM_END = "\u0000end"
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: setting("stub.port", "STUB_PORT")?.toIntOrNull() ?: 0
    val server = StubServer().start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Gold Alert server stand-in listening on ${server.baseUrl} (admins: ${server.admins.ifEmpty { setOf("none") }.joinToString()})")
    Thread.currentThread().join()
}
