// Part of the stand-in for the app's backend (stubs/server): the small routing helper, the request
// view that handlers read, the envelope and the Any-to-JSON conversion.
package com.telravo.stub

import io.ktor.server.application.ApplicationCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A business error: answered as {code, msg} with HTTP 200, the way ToolsRequest reads it. */
class ApiError(val code: Int, msg: String) : Exception(msg)

fun fail(msg: String, code: Int = 500): Nothing = throw ApiError(code, msg)

/** Answers that are not the plain envelope. */
sealed class Reply {
    class Raw(val value: Any?) : Reply()
    class Stream(val write: suspend (ApplicationCall) -> Unit) : Reply()
}

typealias Handler = suspend (Req) -> Any?

class Route(val method: String, val parts: List<String>, val locked: Boolean, val handler: Handler)

object Routes {
    private val building = mutableListOf<Route>()
    /** Each area registers its routes once, on first use (lazy is synchronized). */
    private val all: List<Route> by lazy { Areas.all.forEach { it() }; building.toList() }

    fun add(method: String, path: String, locked: Boolean = true, h: Handler) {
        building += Route(method, path.trim('/').split('/'), locked, h)
    }
    fun get(path: String, h: Handler) = add("GET", path, h = h)
    fun post(path: String, h: Handler) = add("POST", path, h = h)
    fun put(path: String, h: Handler) = add("PUT", path, h = h)
    fun delete(path: String, h: Handler) = add("DELETE", path, h = h)

    /** Literal segments win over {params}, so "/orders/mine" is found before "/orders/{id}". */
    fun find(method: String, path: String): Pair<Route, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        return all.filter { it.method == method && it.parts.size == segs.size }
            .sortedBy { r -> r.parts.count { it.startsWith("{") } }
            .firstNotNullOfOrNull { r ->
                val params = mutableMapOf<String, String>()
                val ok = r.parts.indices.all { i ->
                    val p = r.parts[i]
                    if (p.startsWith("{")) { params[p.trim('{', '}')] = segs[i]; true } else p == segs[i]
                }
                if (ok) r to params else null
            }
    }
}

class Req(
    val call: ApplicationCall,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val params: Map<String, String>,
    val files: Map<String, Pair<String, ByteArray>>,
) {
    val token: String? get() = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
    /** The caller's user id; 401 when the token is missing or unknown, 423 when the account is banned. */
    val uid: String get() = (uidOrNull ?: fail("登录已过期，请重新登录", 401))
        .also { if (Store.users[it]?.get("banned") == true) fail("账号已被封禁", 423) }
    val uidOrNull: String? get() = token?.let { Store.tokens[it] }
    val user: Rec get() = Store.users[uid] ?: fail("用户不存在", 401)

    fun el(k: String): JsonElement? = params[k]?.let { JsonPrimitive(it) } ?: query[k]?.let { JsonPrimitive(it) } ?: body[k]?.takeIf { it !is JsonNull }
    fun opt(k: String): String? = el(k)?.let { if (it is JsonPrimitive) it.contentOrNull else it.toString() }
    fun str(k: String, def: String = ""): String = opt(k) ?: def
    fun need(k: String): String = opt(k)?.takeIf { it.isNotBlank() } ?: fail("缺少参数 $k", 400)
    fun int(k: String, def: Int = 0): Int = opt(k)?.toDoubleOrNull()?.toInt() ?: def
    fun long(k: String, def: Long = 0): Long = opt(k)?.toDoubleOrNull()?.toLong() ?: def
    fun num(k: String, def: Double = 0.0): Double = opt(k)?.toDoubleOrNull() ?: def
    fun bool(k: String): Boolean = opt(k).let { it == "true" || it == "1" || it == "Y" }
    fun list(k: String): List<String> = when (val e = el(k)) {
        is JsonArray -> e.map { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
        is JsonPrimitive -> e.contentOrNull?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        else -> emptyList()
    }
    fun any(k: String): Any? = el(k)?.let { plain(it) }

    val pageNum: Int get() = int("pageNum", int("page", 1)).coerceAtLeast(1)
    val pageSize: Int get() = int("pageSize", int("page_size", int("size", 20))).coerceAtLeast(1)
    fun <T> slice(list: List<T>): List<T> = list.drop((pageNum - 1) * pageSize).take(pageSize)

    /** A page inside data: {list, total, page, pageSize, hasMore}. */
    fun listPage(list: List<Any?>, key: String = "list"): Map<String, Any?> = mapOf(
        key to slice(list), "total" to list.size, "page" to pageNum, "pageSize" to pageSize,
        "hasMore" to (pageNum * pageSize < list.size),
    )
}

typealias Rec = MutableMap<String, Any?>

fun rec(vararg p: Pair<String, Any?>): Rec = linkedMapOf(*p)

fun env(code: Int, msg: String, data: Any?): JsonObject = JsonObject(mapOf("code" to j(code), "msg" to j(msg), "data" to j(data)))

/** Any value that handlers hold → JSON. */
fun j(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    is Array<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

/** JSON → plain Kotlin values (maps, lists, strings, numbers, booleans). */
fun plain(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonObject -> e.entries.associateTo(linkedMapOf()) { it.key to plain(it.value) }
    is JsonArray -> e.map { plain(it) }.toMutableList()
    is JsonPrimitive -> if (e.isString) e.content else e.content.toLongOrNull() ?: e.content.toDoubleOrNull() ?: e.content.toBooleanStrictOrNull()
}

fun now(): Long = System.currentTimeMillis()
fun nowSec(): Long = now() / 1000
/** Times are written in UTC+8, the zone the app reads them in. */
fun timeStr(ms: Long = now()): String = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = java.util.TimeZone.getTimeZone("GMT+8") }.format(java.util.Date(ms))
/** Whether time [t] lies between the dates (or times) the request sends as [from] and [to], both days included; a bound not sent is open. */
fun inRange(t: Any?, r: Req, from: String, to: String): Boolean {
    val s = t.toString(); val a = r.opt(from); val b = r.opt(to)
    return (a == null || s >= a) && (b == null || s.take(b.length) <= b)
}
