// Stand-in for the OpenIM Android SDK (not served): the session engine — HTTP calls to the stand-in server and the long-poll loop that fires the listeners (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** A refusal from the server: its errCode and errMsg. */
class ImException(val code: Int, message: String) : Exception(message)

internal object ImCore {
    val gson = Gson()
    /** Every call runs here, one at a time, and its callback fires on this thread. */
    val worker = Executors.newSingleThreadExecutor { Thread(it, "openim-sdk").apply { isDaemon = true } }

    @Volatile var apiAddr = ""
    @Volatile var token = ""
    @Volatile var userID = ""
    @Volatile var loginStatus = 1
    @Volatile var connListener: OnConnListener? = null
    /** Event handlers by event type, registered by the managers' set*Listener calls. */
    val handlers = java.util.concurrent.ConcurrentHashMap<String, (JsonElement) -> Unit>()

    @Volatile private var poller: Thread? = null

    fun errCode(e: Throwable): Int = (e as? ImException)?.code ?: 10000

    /** POST path with a JSON body; returns the reply's data, or throws ImException on errCode != 0. */
    fun post(path: String, body: Any?, session: String = token): JsonElement? {
        if (apiAddr.isEmpty()) throw ImException(10006, "sdk not init")
        val conn = URL(apiAddr + path).openConnection() as HttpURLConnection
        return exchange(conn, "application/json", gson.toJson(body ?: emptyMap<String, Any>()).toByteArray(), 40_000, session)
    }

    /** Sends the file's bytes to /im/upload and returns the URL the server keeps it at. */
    fun upload(filePath: String, name: String): String {
        val conn = URL("$apiAddr/im/upload?name=" + URLEncoder.encode(name, "UTF-8")).openConnection() as HttpURLConnection
        val data = exchange(conn, "application/octet-stream", File(filePath).readBytes(), 60_000)
        return data!!.asJsonObject["url"].asString
    }

    private fun exchange(conn: HttpURLConnection, type: String, bytes: ByteArray, timeoutMs: Int, session: String = token): JsonElement? {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("Content-Type", type)
        conn.setRequestProperty("token", session)
        try {
            conn.outputStream.use { it.write(bytes) }
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            val reply = runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { throw ImException(conn.responseCode, "bad reply: ${text.take(200)}") }
            val code = reply["errCode"]?.asInt ?: 0
            if (code != 0) throw ImException(code, reply["errMsg"]?.asString ?: "")
            return reply["data"]?.takeIf { !it.isJsonNull }
        } finally {
            conn.disconnect()
        }
    }

    /** Runs one call on the worker: convert turns the reply's data into what the callback gets. */
    fun <T> call(callback: OnBase<T>, path: String, body: Any?, convert: (JsonElement?) -> T?) {
        worker.execute {
            val result = runCatching { convert(post(path, body)) }
            result.onSuccess { callback.onSuccess(it) }
                .onFailure { callback.onError(errCode(it), it.message) }
        }
    }

    inline fun <reified T> decode(data: JsonElement?): T? =
        data?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    fun login(callback: OnBase<String?>, uid: String, imToken: String) {
        stop()
        token = imToken
        loginStatus = 2
        worker.execute {
            connListener?.onConnecting()
            runCatching { post("/im/login", mapOf("userID" to uid)) }
                .onSuccess {
                    userID = uid
                    loginStatus = 3
                    callback.onSuccess(uid)
                    connListener?.onConnectSuccess()
                    startPolling()
                }
                .onFailure {
                    loginStatus = 1
                    callback.onError(errCode(it), it.message)
                }
        }
    }

    fun stop() {
        poller?.interrupt()
        poller = null
        loginStatus = 1
        userID = ""
    }

    /** Long-polls /im/events and hands each event to its handler, in order. */
    private fun startPolling() {
        // A poll that was in flight when its session ended (a logout, the next user's login) ends with it, whatever it answers.
        fun ended() = Thread.currentThread().isInterrupted || poller !== Thread.currentThread()
        val thread = Thread({
            var since = -1L
            var first = true
            handlers["syncStart"]?.invoke(JsonObject())
            while (!ended()) {
                val data = try {
                    post("/im/events", mapOf("since" to since, "timeoutMs" to 25_000))!!.asJsonObject
                } catch (e: ImException) {
                    if (ended()) break
                    loginStatus = 1
                    if (e.code == 1501) connListener?.onUserTokenExpired() else connListener?.onUserTokenInvalid(e.message)
                    break
                } catch (e: IOException) {
                    if (ended()) break
                    connListener?.onConnectFailed(10001, e.message)
                    try { Thread.sleep(2_000) } catch (_: InterruptedException) { break }
                    connListener?.onConnecting()
                    continue
                }
                if (ended()) break
                since = data["seq"].asLong
                data["events"]?.asJsonArray?.forEach { ev ->
                    val e = ev.asJsonObject
                    val type = e["type"].asString
                    if (type == "kickedOffline") {
                        loginStatus = 1
                        connListener?.onKickedOffline()
                        return@Thread
                    }
                    runCatching { handlers[type]?.invoke(e["data"] ?: JsonObject()) }
                }
                if (first) {
                    first = false
                    handlers["syncFinish"]?.invoke(JsonObject())
                }
            }
        }, "openim-events")
        thread.isDaemon = true
        poller = thread
        thread.start()
    }
}
