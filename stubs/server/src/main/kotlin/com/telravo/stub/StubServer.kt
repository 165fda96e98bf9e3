// Part of the stand-in for the app's backend (stubs/server): its start, the signed-request check
// and the envelope {code, msg, data}. State lives in memory (Store); operator data in seed.json.
package com.telravo.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.decodeURLPart
import io.ktor.http.decodeURLQueryComponent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.net.URI
import java.security.MessageDigest
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The shared settings file (src/main/resources of the app); a system property telravo.<key> wins. */
object Settings {
    private val props = Properties().apply {
        Settings::class.java.getResourceAsStream("/telravo-settings.properties")?.use { load(it) }
    }
    operator fun get(key: String): String = System.getProperty("telravo.$key") ?: props.getProperty(key, "")
    val baseUrl get() = this["api.baseUrl"].trimEnd('/')
    val port get() = URI(baseUrl).port.takeIf { it > 0 } ?: 80
}

class StubServer private constructor(private val engine: EmbeddedServer<*, *>, val port: Int) {
    fun stop() = engine.stop(100, 1000)

    /** For tests only: marks an order paid and applies it; the payment stand-in itself never does. */
    fun markPaid(orderNo: String) = kotlinx.coroutines.runBlocking {
        Store.locked {
            val o = Store.table("orders").first { it["merchant_order_no"] == orderNo }
            if (o["paid"] != true) { o["paid"] = true; o["status"] = "paid"; Wallet.applyPaid(o) }
        }
    }

    companion object {
        /** Starts the server on 127.0.0.1 and returns once it listens. */
        fun start(port: Int = Settings.port, wait: Boolean = false): StubServer {
            Store.reset()
            val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                routing { route("{...}") { handle { dispatch(call) } } }
            }
            val server = StubServer(engine, port)
            engine.start(wait = wait)
            return server
        }
    }
}

fun main() {
    println("stub server on ${Settings.baseUrl}")
    StubServer.start(wait = true)
}

private val json = Json { ignoreUnknownKeys = true; isLenient = true }

fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

fun hmacMd5(key: String, data: String): String = Mac.getInstance("HmacMD5").run {
    init(SecretKeySpec(key.toByteArray(), "HmacMD5"))
    doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The query in the order it was sent, values decoded: the client signs "path?k=v&k2=v2" raw. */
private fun rawQuery(call: ApplicationCall): List<Pair<String, String>> =
    call.request.uri.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.map {
        it.substringBefore('=').decodeURLQueryComponent(plusIsSpace = true) to
            it.substringAfter('=', "").decodeURLQueryComponent(plusIsSpace = true)
    }

private fun signatureOk(call: ApplicationCall, query: List<Pair<String, String>>): Boolean {
    val h = call.request.headers
    val appId = h["appId"] ?: return false
    val ts = h["timestamp"] ?: return false
    val sign = h["sign"] ?: return false
    if (appId != Settings["app.id"]) return false
    // The client signs the path as it wrote it, before a keyword in it (/friend/search/{kw}) is percent-encoded.
    return listOf(call.request.path(), call.request.path().decodeURLPart()).any { path ->
        val signed = if (query.isEmpty()) path else path + "?" + query.joinToString("&") { "${it.first}=${it.second}" }
        listOf(signed, Settings.baseUrl + signed).any { hmacMd5(Settings["app.secret"], md5(appId + it + ts)) == sign }
    }
}

private suspend fun dispatch(call: ApplicationCall) {
    val path = call.request.path()
    val method = call.request.httpMethod
    // The upload target and the files it serves are reached by plain clients (OssUploader, image loaders).
    if (path.startsWith("/oss")) return Uploads.serve(call, method, path)
    // The OpenIM SDK stand-in has its own client, envelope and token (Im.kt).
    if (path.startsWith("/im/")) return Im.dispatch(call, path)
    val query = rawQuery(call)
    // The long poll runs on its own client, which sends only the token.
    if (path != "/notification/poll" && !signatureOk(call, query)) {
        return call.respondText(env(403, "签名校验失败", null).toString(), ContentType.Application.Json, HttpStatusCode.Forbidden)
    }
    val found = Routes.find(method.value, path)
        ?: return call.respondText(env(404, "接口不存在: $path", null).toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
    var body = JsonObject(emptyMap())
    val files = mutableMapOf<String, Pair<String, ByteArray>>()
    val ct = call.request.contentType()
    if (ct.match(ContentType.MultiPart.FormData)) {
        val fields = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
        call.receiveMultipart().forEachPart { part ->
            when (part) {
                is PartData.FormItem -> fields[part.name ?: ""] = j(part.value)
                is PartData.FileItem -> files[part.name ?: "file"] = (part.originalFileName ?: "file") to part.provider().readRemaining().readByteArray()
                else -> {}
            }
            part.dispose()
        }
        body = JsonObject(fields)
    } else if (method != HttpMethod.Get) {
        val text = call.receiveText()
        if (text.isNotBlank()) body = runCatching { json.parseToJsonElement(text).jsonObject }.getOrDefault(body)
    }
    val req = Req(call, method.value, path, query.toMap(), body, found.second, files)
    val route = found.first
    val out: Any? = try {
        val data = if (route.locked) Store.locked { route.handler(req) } else route.handler(req)
        if (data is Reply) data else env(200, "操作成功", data)
    } catch (e: ApiError) {
        env(e.code, e.message ?: "", null)
    } catch (e: Exception) {
        e.printStackTrace()
        env(500, e.message ?: "服务异常", null)
    }
    when (out) {
        is Reply.Stream -> out.write(call)
        is Reply.Raw -> call.respondText(j(out.value).toString(), ContentType.Application.Json)
        else -> call.respondText(out.toString(), ContentType.Application.Json)
    }
}
