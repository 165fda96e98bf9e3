/*
 * Wraps one shared Ktor HttpClient, built once by init, for calls to the app's HTTP API. The
 * public verb methods all feed into request, which turns the data into a ReqBody, blocks
 * disallowed guest calls, runs executeRequest, checks the business code with handleBusinessError,
 * and shows toasts through handleRequestError. executeRequest builds the full URL, adds signed
 * headers only for base-URL targets, sends the call, logs it, and turns any non-2xx status into an
 * ApiException. The raw* methods skip the guest, business-code and toast steps and return plain
 * parsed JSON. postStream reads a server-sent event stream line by line and passes each data frame
 * to a callback. init must run before any call.
 */
package com.telravo.app.core.network

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestRequestPolicy
import com.telravo.app.core.ui.guest.LoginRequiredException
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.core.util.PlatformVersion
import com.telravo.app.getPlatform
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 全局网络请求工具
 * 支持 GET/POST/PUT/PATCH/DELETE、文件上传、分页查询和统一签名
 *
 * 错误处理: 非 2xx 和业务错误均抛出 ApiException（silentAuth 下的 401 除外）
 *
 * 平台说明: Ktor HTTP 客户端引擎由 createPlatformEngine() 按平台提供
 */
object ToolsRequest {

    /**
     * Called from handleBusinessError only for a business code of 401 when silentAuth is false and
     * AccountManager reports a logged-in user. When it is null, nothing is called, but the
     * ApiException is still thrown.
     */
    var onAuthExpired: (() -> Unit)? = null

    /**
     * One instance serves both ContentNegotiation and the manual parsing in request and
     * apiExceptionFromErrorBody. ignoreUnknownKeys lets AjaxBase decode from full responses that
     * carry extra fields. coerceInputValues swaps a JSON null on a non-null property for that
     * property's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // 缓存平台请求头值（仅会话级，不影响 App 重启）
    @kotlin.concurrent.Volatile
    private var cachedBuildVersion: String? = null

    /**
     * Stays null until init runs, and getClient throws IllegalStateException while it is null.
     * Every request path, including postStream, goes through getClient.
     */
    private var client: HttpClient? = null

    /** 初始化网络层 — 必须在使用前调用 */
    fun init() {
        // Makes init idempotent: a second call keeps the first client together with its base URL
        // and plugin settings.
        if (client != null) return

        client = HttpClient(createPlatformEngine()) {
            install(ContentNegotiation) { json(json) }

            install(Logging) {
                logger = Logger.DEFAULT
                // HEADERS logs the request and response headers but not the bodies. The sanitizer
                // masks only the Authorization value, which is where buildAuthHeaders puts the
                // token.
                level = LogLevel.HEADERS
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }

            // These 30-second values are the defaults for every call. applyTimeoutOverride sets
            // all three to a single value, and postStream sets each one separately.
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 30_000
            }

            defaultRequest {
                url(AppConfig.Api.baseUrl)
            }
        }
    }

    /**
     * Used at the start of every send, so any call made before init fails here, before the request
     * is built.
     */
    private fun getClient(): HttpClient {
        return client ?: throw IllegalStateException("ToolsRequest not initialized. Call init() first.")
    }

    // ========== 公开 API ==========

    /**
     * GET 请求
     * @param url 请求路径
     * @param param 请求参数
     * @param showError 是否展示错误
     * @param customBaseUrl 覆盖 baseUrl
     * @param silentAuth true 时 401 不触发登出回调
     * @param timeoutMs 单次请求超时，null 时沿用全局超时
     * @param tokenOverride 显式传入 token，跳过 SettingsManager 读取
     */
    suspend fun get(
        url: String,
        param: Map<String, String>? = null,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        silentAuth: Boolean = false,
        timeoutMs: Long? = null,
        tokenOverride: String? = null
    ): ApiResponse {
        // isUpload stays false, so data is null and only param (as the query string) reaches
        // executeRequest.
        return request(url, null, param, "get", false, showError, customBaseUrl, silentAuth, timeoutMs, tokenOverride)
    }

    /** @param tokenOverride 显式传入 token 跳过 SettingsManager 读取 */
    suspend fun post(
        url: String,
        data: Map<String, Any?>? = null,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        silentAuth: Boolean = false,
        timeoutMs: Long? = null,
        tokenOverride: String? = null
    ): ApiResponse {
        // The Map goes to request and becomes a JSON body. A null data gives ReqBody.None, so the
        // POST goes out with no body and no content type.
        return request(url, data, null, "post", false, showError, customBaseUrl, silentAuth, timeoutMs, tokenOverride)
    }

    /** POST 后把 data 当作对象数组返回；data 不是数组时返回空列表，非对象元素跳过。 */
    suspend fun postForList(url: String, body: Map<String, Any?>? = null, showError: Boolean = true): List<JsonObject> =
        (post(url, body, showError).dataElement() as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    // ===== SSE 流式 =====
    /**
     * 发起 POST 请求并逐行解析 SSE 响应。
     *
     * 与普通 [post] 区别：
     *  - 不走 `request()` 业务路径，**不调用 `handleBusinessError`**
     *  - 三层超时：[connectTimeoutMs] / [idleTimeoutMs] / [totalTimeoutMs]
     *  - 跳过 `:` 注释行与非 `data:` 字段
     *  - 遇到 `[DONE]` 哨兵后由调用方在回调里识别即可（这里只负责 dispatch 字符串）
     *
     * @param url 路径（相对 baseUrl 或绝对 URL）
     * @param data 请求体，会被序列化为 JSON，自动加 `Accept: text/event-stream`
     * @param connectTimeoutMs 连接超时（默认 30s）
     * @param idleTimeoutMs 两帧之间最大空闲（默认 60s）
     * @param totalTimeoutMs 整个流最长时长（默认 180s）
     * @param onFrame 每帧 `data:` 拼接后的字符串（不含 `data:` 前缀；包括 `[DONE]` 哨兵）
     * @throws ApiException 非 2xx 响应，或流结束时未收到任何帧
     */
    suspend fun postStream(
        url: String,
        data: Map<String, Any?>? = null,
        connectTimeoutMs: Long = STREAM_CONNECT_TIMEOUT_MS,
        idleTimeoutMs: Long = STREAM_IDLE_TIMEOUT_MS,
        totalTimeoutMs: Long = STREAM_TOTAL_TIMEOUT_MS,
        onFrame: (String) -> Unit,
    ) {
        // Always uses the default base URL, since customBaseUrl is not supported here. The headers
        // are signed over the bare path with no query params, and the token comes from settings
        // because tokenOverride is not offered.
        val fullUrl = buildFullUrl(url, null)
        val authHeaders = buildAuthHeaders(url, fullUrl, null, null)
        // The last argument is a fixed marker for the log, not the JSON body.
        AppLogger.apiRequest("POST", fullUrl, authHeaders, "stream")
        val httpClient = getClient()
        // The timer starts before the connection opens, so the logged time covers the whole
        // stream.
        val mark = kotlin.time.TimeSource.Monotonic.markNow()
        // preparePost plus execute with a block streams the response without buffering it. The
        // channel can only be read inside that block.
        val statement = httpClient.preparePost {
            url(fullUrl)
            applyAuthHeaders(authHeaders)
            contentType(ContentType.Application.Json)
            // A null data still sends an empty JSON object, so the server always gets a body with
            // the JSON content type.
            val bodyMap: Map<String, Any?> = data ?: emptyMap<String, Any?>()
            setBody(buildJsonBody(bodyMap))
            // Tells the server to reply with an event stream.
            header(HttpHeaders.Accept, "text/event-stream")
            // Here the socket timeout limits the idle gap between reads, and the request timeout
            // caps how long the whole stream may last.
            timeout {
                this.connectTimeoutMillis = connectTimeoutMs
                this.socketTimeoutMillis = idleTimeoutMs
                this.requestTimeoutMillis = totalTimeoutMs
            }
        }
        // The block returns the number of dispatched frames, which is checked after the connection
        // closes.
        val frameCount = statement.execute { response ->
            val status = response.status
            // A non-2xx status reads the whole error body and throws before any frame is parsed.
            // This exception does not pass through handleBusinessError or handleRequestError, so
            // no event or toast follows.
            if (status.value !in 200..299) {
                val errBody = response.bodyAsText()
                throw apiExceptionFromErrorBody(status.value, errBody)
            }
            // Frames are read straight from the byte channel, so each callback can run before the
            // whole response has arrived.
            val channel: ByteReadChannel = response.bodyAsChannel()
            // 空行为帧边界；一帧内多行 data: 以换行拼接
            var dispatched = 0
            // Collects the data lines of the current frame until a blank line or the end of the
            // stream.
            val dataBuffer = StringBuilder()
            while (true) {
                // A null line means the channel has ended, which leaves the loop.
                val line = channel.readUTF8Line() ?: break
                when {
                    // A blank line closes the frame. Extra blank lines with an empty buffer
                    // dispatch nothing.
                    line.isEmpty() -> {
                        if (dataBuffer.isNotEmpty()) {
                            onFrame(dataBuffer.toString())
                            dispatched++
                            dataBuffer.clear()
                        }
                    }
                    // Lines in other fields, such as event: or id:, match no branch and are
                    // dropped as well.
                    line.startsWith(":") -> {}  // 心跳 / 注释，丢弃
                    // Lines "data: a", "data: b" and then a blank line produce one frame, "a\nb".
                    // A lone "data:" adds an empty value, so if it is the first line of a frame,
                    // nothing is dispatched.
                    line.startsWith("data:") -> {
                        // Only one leading space is removed, so "data:  x" keeps " x".
                        val value = line.removePrefix("data:").removePrefix(" ")
                        if (dataBuffer.isNotEmpty()) dataBuffer.append('\n')
                        dataBuffer.append(value)
                    }
                }
            }
            // 流结束时冲刷未以空行结尾的最后一帧
            if (dataBuffer.isNotEmpty()) {
                // Lets a last frame that the server did not end with a blank line still reach the
                // callback.
                onFrame(dataBuffer.toString())
                dispatched++
            }
            dispatched
        }
        // Logs how long the stream took and how many frames it produced once the stream has
        // closed.
        AppLogger.apiResponse(200, mark.elapsedNow().inWholeMilliseconds, "stream frames=$frameCount")
        // 流结束但 0 帧 dispatch — 视为连接中断
        if (frameCount == 0) {
            // A stream that closed with a 2xx status but dispatched no frame is treated as failed.
            // The code is -1 and the message asks the user to retry.
            throw ApiException(-1, "连接中断了，请重试")
        }
    }

    /** PUT 请求 */
    suspend fun put(
        url: String,
        data: Map<String, Any?>? = null,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        silentAuth: Boolean = false,
        tokenOverride: String? = null
    ): ApiResponse {
        // PUT does not take timeoutMs, so the request runs with the global 30-second timeouts.
        // Named arguments skip past the timeout parameter.
        return request(url, data, null, "put", false, showError, customBaseUrl, silentAuth, tokenOverride = tokenOverride)
    }

    /** PATCH 请求 */
    suspend fun patch(
        url: String,
        data: Map<String, Any?>? = null,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        silentAuth: Boolean = false,
        tokenOverride: String? = null
    ): ApiResponse {
        // Same as put, but executeRequest sets the method to PATCH on the builder.
        return request(url, data, null, "patch", false, showError, customBaseUrl, silentAuth, tokenOverride = tokenOverride)
    }

    /** DELETE 请求 */
    suspend fun delete(
        url: String,
        param: Map<String, String>? = null,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        silentAuth: Boolean = false,
        tokenOverride: String? = null
    ): ApiResponse {
        // DELETE sends param as query parameters and never sends a body.
        return request(url, null, param, "delete", false, showError, customBaseUrl, silentAuth, tokenOverride = tokenOverride)
    }

    /** 分页 GET 请求 */
    suspend fun page(
        url: String,
        pageNum: Int,
        param: Map<String, String>? = null,
        pageSize: Int = 10,
        showError: Boolean = true,
        customBaseUrl: String? = null
    ): ApiResponse {
        // pageNum is clamped to at least 1, so 0 or -3 becomes "1". pageSize is passed through
        // unchanged.
        val params = mutableMapOf(
            "pageNum" to pageNum.coerceAtLeast(1).toString(),
            "pageSize" to pageSize.toString()
        )
        // Caller entries are added last, so a "pageNum" or "pageSize" key in param replaces the
        // computed value.
        if (param != null) params.putAll(param)
        // Uses the defaults: silentAuth is false, there is no timeout override, and there is no
        // token override.
        return request(url, null, params, "get", false, showError, customBaseUrl)
    }

    /** 文件上传 */
    suspend fun upload(
        url: String,
        fileBytes: ByteArray,
        fileName: String,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        timeoutMs: Long? = null,
        tokenOverride: String? = null
    ): ApiResponse {
        // Passes the file as a Pair together with isUpload true. request takes the Pair apart into
        // an UploadBody, which executeRequest sends under the form field "file".
        return request(url, fileBytes to fileName, null, "post", true, showError, customBaseUrl, timeoutMs = timeoutMs, tokenOverride = tokenOverride)
    }

    /** Multipart 上传的文件字段 */
    data class MultipartFile(
        val fieldName: String,
        val bytes: ByteArray,
        val fileName: String,
        val contentType: String = "application/octet-stream",
    )

    /**
     * Multipart 表单上传
     * @param url 请求路径
     * @param textFields 普通文本字段（key to value）
     * @param files 文件字段列表
     * @param showError 是否展示错误
     * @param customBaseUrl 覆盖 baseUrl
     * @param tokenOverride 显式传入 token 跳过 SettingsManager 读取
     */
    suspend fun uploadMultipart(
        url: String,
        textFields: Map<String, String>,
        files: List<MultipartFile>,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        tokenOverride: String? = null,
    ): ApiResponse {
        /**
         * Wraps the fields in a MultipartBody. request matches it before the Map check and sends
         * it unchanged, with isUpload left false.
         */
        return request(
            url, ReqBody.MultipartBody(textFields, files), null, "post",
            false, showError, customBaseUrl, tokenOverride = tokenOverride
        )
    }

    /** 原始 JSON GET */
    suspend fun rawGet(
        url: String,
        param: Map<String, String>? = null,
        baseUrl: String? = null
    ): JsonElement {
        // Unlike get, this skips the guest check, the business-code check, the error logging and
        // the toasts. A non-2xx status still throws from executeRequest.
        return rawRequest(url, null, param, "get", baseUrl)
    }

    /** 原始 JSON POST */
    suspend fun rawPost(
        url: String,
        data: Map<String, Any?>? = null,
        baseUrl: String? = null
    ): JsonElement {
        return rawRequest(url, data, null, "post", baseUrl)
    }

    /** 原始分页 JSON */
    suspend fun rawPage(
        url: String,
        page: Int,
        param: Map<String, String>? = null,
        size: Int = 10,
        baseUrl: String? = null
    ): JsonElement {
        // Builds the same paging map as page, with page clamped to at least 1 and caller params
        // added on top.
        val p = mutableMapOf(
            "pageNum" to page.coerceAtLeast(1).toString(),
            "pageSize" to size.toString()
        )
        if (param != null) p.putAll(param)
        // The result is the parsed JSON root, with no check of the business code.
        return rawRequest(url, null, p, "get", baseUrl)
    }

    // ========== 内部实现 ==========

    // HttpCallResult：HTTP 调用结果（响应文本、耗时、状态码）
    private data class HttpCallResult(val bodyText: String, val durationMs: Long, val statusCode: Int)

    /**
     * Tells executeRequest how to encode the body: None sends nothing, JsonBody a JSON object,
     * UploadBody a single file part, and MultipartBody text fields plus files.
     */
    private sealed interface ReqBody {
        data object None : ReqBody
        data class JsonBody(val data: Map<String, Any?>) : ReqBody
        data class UploadBody(val bytes: ByteArray, val fileName: String) : ReqBody
        data class MultipartBody(val textFields: Map<String, String>, val fileFields: List<MultipartFile>) : ReqBody
    }

    // 请求体的日志字符串（JSON 序列化失败时回退为 toString）
    private fun ReqBody.toLogString(): String? {
        // Feeds the request log only. File bytes are summed up as sizes and never printed.
        return when (this) {
            is ReqBody.None -> null
            is ReqBody.JsonBody -> try {
                // buildJsonBody can throw, for example on a ULong above Long.MAX_VALUE. The map's
                // plain toString is used in that case.
                buildJsonBody(data).toString()
            } catch (e: Exception) {
                data.toString()
            }
            is ReqBody.UploadBody -> "[文件上传] fileName=$fileName, size=${bytes.size} bytes"
            is ReqBody.MultipartBody -> {
                // For example, "avatar=a.png(2048B)" for each file, joined with commas.
                val fileInfo = fileFields.joinToString { "${it.fieldName}=${it.fileName}(${it.bytes.size}B)" }
                "[Multipart] text=$textFields, files=[$fileInfo]"
            }
        }
    }

    /**
     * Does the HTTP work shared by request and rawRequest. It returns the text body, the time
     * taken and the status for 2xx responses, and throws ApiException for any other status.
     */
    private suspend fun executeRequest(
        url: String,
        method: String,
        body: ReqBody,
        queryParams: Map<String, String>? = null,
        baseUrl: String? = null,
        timeoutMs: Long? = null,
        tokenOverride: String? = null
    ): HttpCallResult {
        // customBaseUrl and default-base calls both end up as one absolute URL here, and that URL
        // is what gets sent.
        val fullUrl = buildFullUrl(url, baseUrl)
        // The uppercase form is used only for logging. Dispatch below matches the original
        // lowercase string.
        val httpMethod = method.uppercase()
        // Signs the url argument as given, not fullUrl, together with the query params.
        val authHeaders = buildAuthHeaders(url, fullUrl, queryParams, tokenOverride)

        // 打印请求日志
        AppLogger.apiRequest(httpMethod, fullUrl, authHeaders, body.toLogString())

        val mark = kotlin.time.TimeSource.Monotonic.markNow()

        // Only the exact lowercase names are recognized. Any other string, even "POST", falls to
        // the else branch and is sent as a GET with query params.
        val response: HttpResponse = when (method) {
            "get" -> {
                getClient().prepareGet {
                    url(fullUrl)
                    applyAuthHeaders(authHeaders)
                    applyTimeoutOverride(timeoutMs)
                    queryParams?.forEach { (k, v) -> parameter(k, v) }
                }.execute()
            }
            "post", "put", "patch" -> {
                // preparePost only provides a builder for PUT and PATCH, and the method is set
                // again on the next line.
                getClient().preparePost {
                    url(fullUrl)
                    this.method = when (method) {
                        "put" -> HttpMethod.Put
                        "patch" -> HttpMethod.Patch
                        else -> HttpMethod.Post
                    }
                    applyAuthHeaders(authHeaders)
                    applyTimeoutOverride(timeoutMs)
                    // The query params are not applied in this branch, so a param passed with
                    // post, put or patch is only signed, never sent.
                    when (body) {
                        is ReqBody.JsonBody -> {
                            contentType(ContentType.Application.Json)
                            setBody(buildJsonBody(body.data))
                        }
                        is ReqBody.UploadBody -> {
                            // The file always goes under the field name "file", with only a
                            // filename in Content-Disposition and no part content type.
                            setBody(MultiPartFormDataContent(formData {
                                append("file", body.bytes, Headers.build {
                                    append(HttpHeaders.ContentDisposition, "filename=\"${body.fileName}\"")
                                })
                            }))
                        }
                        is ReqBody.MultipartBody -> {
                            // Text fields are appended before the files, each under its own name.
                            // Each file part also carries its own content type.
                            setBody(MultiPartFormDataContent(formData {
                                body.textFields.forEach { (k, v) ->
                                    append(k, v)
                                }
                                body.fileFields.forEach { file ->
                                    append(file.fieldName, file.bytes, Headers.build {
                                        append(HttpHeaders.ContentType, file.contentType)
                                        append(HttpHeaders.ContentDisposition, "filename=\"${file.fileName}\"")
                                    })
                                }
                            }))
                        }
                        is ReqBody.None -> {}
                    }
                }.execute()
            }
            "delete" -> {
                // DELETE sends only query params, and any body held in ReqBody is ignored.
                getClient().prepareDelete {
                    url(fullUrl)
                    applyAuthHeaders(authHeaders)
                    applyTimeoutOverride(timeoutMs)
                    queryParams?.forEach { (k, v) -> parameter(k, v) }
                }.execute()
            }
            else -> {
                // Fallback for unrecognized method strings, sent the same way as "get".
                getClient().prepareGet {
                    url(fullUrl)
                    applyAuthHeaders(authHeaders)
                    applyTimeoutOverride(timeoutMs)
                    queryParams?.forEach { (k, v) -> parameter(k, v) }
                }.execute()
            }
        }

        // The whole body is read as text, error bodies included, so it can be logged and parsed.
        val bodyText = response.bodyAsText()
        // The elapsed time covers connecting, sending and reading the full body.
        val costMs = mark.elapsedNow().inWholeMilliseconds

        // 打印响应日志
        AppLogger.apiResponse(response.status.value, costMs, bodyText)

        // 非 2xx：解析错误体后抛出 ApiException
        if (response.status.value !in 200..299) {
            // The server's code and msg are kept when present. Otherwise the HTTP status is used.
            throw apiExceptionFromErrorBody(response.status.value, bodyText)
        }

        // Only 2xx responses get this far, so statusCode is always in 200..299.
        return HttpCallResult(bodyText, costMs, response.status.value)
    }

    /**
     * Main path behind every public verb except postStream and the raw* methods. It turns data
     * into a ReqBody, enforces the guest policy, sends, and checks the business code. Errors are
     * logged, optionally toasted and then thrown again.
     */
    suspend fun request(
        url: String,
        data: Any? = null,
        param: Map<String, String>? = null,
        method: String = "get",
        isUpload: Boolean = false,
        showError: Boolean = true,
        customBaseUrl: String? = null,
        silentAuth: Boolean = false,
        timeoutMs: Long? = null,
        tokenOverride: String? = null
    ): ApiResponse {
        // Used only in the error log, and it matches the URL that executeRequest builds.
        val fullUrl = buildFullUrl(url, customBaseUrl)
        // The order matters: isUpload wins, then a prebuilt MultipartBody, then a Map. Any other
        // data, such as a List, is sent with no body.
        val body = when {
            isUpload -> {
                // With isUpload set, data must be a Pair of bytes and file name. A wrong type
                // throws here, before the try, so it is neither logged nor toasted.
                val (bytes, fileName) = @Suppress("UNCHECKED_CAST") (data as Pair<ByteArray, String>)
                ReqBody.UploadBody(bytes, fileName)
            }
            data is ReqBody.MultipartBody -> data
            data is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                ReqBody.JsonBody(data as Map<String, Any?>)
            }
            else -> ReqBody.None
        }

        // 游客拦截：未登录且 GuestRequestPolicy 不允许的请求在发起前拦截；
        // silentAuth 请求与显式携带 tokenOverride 的请求不拦截
        if (!silentAuth && tokenOverride == null && !AccountManager.isLoggedIn()
            && !GuestRequestPolicy.isAllowed(url, method)
        ) {
            // Uses the path-specific hint when GuestRequestPolicy has one, and the generic guest
            // hint otherwise.
            val hint = GuestRequestPolicy.hintFor(url) ?: GuestAction.Generic.hint
            if (AppConfig.App.debug) println("🟢 [ToolsRequest] 游客请求被拦截: $method $url")
            // The event is posted before the throw so that the UI can prompt for login. The throw
            // happens outside the try, so neither the log nor the toast runs.
            AppEventBus.post(AppEvent.LoginRequired(hint))
            throw LoginRequiredException(hint)
        }

        // Times the call for the error log only, separately from executeRequest's own timer.
        val timer = kotlin.time.TimeSource.Monotonic.markNow()
        try {
            val callResult = executeRequest(url, method, body, param, customBaseUrl, timeoutMs, tokenOverride)
            // A body that is not JSON throws here, and that goes through the generic error branch
            // below.
            val responseJson = json.parseToJsonElement(callResult.bodyText)
            // Only the envelope's code and msg are read here. The full JSON is what ApiResponse
            // wraps.
            val ajaxBase = json.decodeFromJsonElement<AjaxBase>(responseJson)
            // Returns normally for code 200, and for 401 when silentAuth is true, so the caller
            // then gets an ApiResponse that still carries the 401 body.
            handleBusinessError(ajaxBase, silentAuth)
            return ApiResponse(responseJson)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so cancelled coroutines are not
            // logged or toasted.
            throw e
        } catch (e: Exception) {
            // Every failure, network, HTTP, parse or business, is logged, may be toasted, and is
            // then thrown again to the caller.
            AppLogger.apiError(fullUrl, timer.elapsedNow().inWholeMilliseconds, e)
            if (showError) handleRequestError(e)
            throw e
        }
    }

    /**
     * Skips the guest policy, the token override, the business-code check and error handling. Only
     * non-2xx statuses and parse errors reach the caller as exceptions.
     */
    suspend fun rawRequest(
        url: String,
        data: Map<String, Any?>? = null,
        param: Map<String, String>? = null,
        method: String = "get",
        baseUrl: String? = null
    ): JsonElement {
        // A null data means no body, so a "post" through this path sends none.
        val body = if (data != null) ReqBody.JsonBody(data) else ReqBody.None
        val callResult = executeRequest(url, method, body, param, baseUrl)
        return json.parseToJsonElement(callResult.bodyText)
    }

    // ========== 通用工具方法 ==========

    private fun appBuildVersion(): String {
        // Only a real version is ever cached, so once set, the platform is not asked again for the
        // rest of the session.
        if (cachedBuildVersion != null) return cachedBuildVersion!!
        val version = PlatformVersion.getAppVersion()
        // Returning "0.0.0" without caching it means the next request asks the platform again.
        if (version.isNotEmpty() && version != "0.0.0") {
            cachedBuildVersion = version
        }
        // 空值或 "0.0.0" 不写入缓存——下次调用重试，避免永久卡在初始值
        return version
    }

    // 构造认证头
    // fullUrl 用于绝对 URL 拦截——禁止签名信息泄露给非自有域名的第三方
    private fun buildAuthHeaders(urlPath: String, fullUrl: String, queryParams: Map<String, String>?, tokenOverride: String? = null): Map<String, String> {
        // 仅自有 API 域名注入鉴权头——绝对 URL 指向第三方时不泄露签名/token
        if (fullUrl.startsWith("http") && !fullUrl.startsWith(AppConfig.Api.baseUrl)) {
            // An absolute URL on another host gets an empty map, and applyAuthHeaders then adds
            // nothing. Relative paths always get the full set of headers.
            return emptyMap()
        }
        val appId = AppConfig.App.appId
        val appSecret = AppConfig.App.appSecret
        val timestamp = ApiSigning.currentTimestamp()
        // Joins the params in the map's iteration order without URL-encoding them. For example,
        // "/a" with p=1 and q=2 becomes "/a?p=1&q=2". The server presumably builds the same string
        // when it checks sign.
        val apiPath = if (!queryParams.isNullOrEmpty()) {
            "$urlPath?${queryParams.entries.joinToString("&") { "${it.key}=${it.value}" }}"
        } else {
            urlPath
        }
        val sign = ApiSigning.sign(appId, appSecret, timestamp, apiPath)
        // tokenOverride wins even when it is empty. An empty token leaves out the Authorization
        // header but still signs the request.
        val token: String = tokenOverride ?: SettingsManager.get("auth_token", "")

        val headers = mutableMapOf<String, String>()
        if (token.isNotEmpty()) headers["Authorization"] = token
        // version：固定业务版本号；build：平台读取的应用版本号
        headers["version"] = "4.0.0"
        // Sends whatever appBuildVersion returns, including an empty string or "0.0.0" that was
        // not cached.
        headers["build"] = appBuildVersion()
        headers["device"] = getPlatform().getDeviceHeader()
        // Percent-encodes the device model and OS version so that spaces or non-ASCII characters
        // can go in header values.
        headers["device-model"] = DeviceInfo.deviceModel.encodeURLParameter()
        headers["os-version"] = DeviceInfo.osVersion.encodeURLParameter()
        headers["appId"] = appId
        headers["timestamp"] = timestamp
        // timestamp and sign go out together, and the sign is computed from the same timestamp.
        headers["sign"] = sign
        return headers
    }

    // 将请求级 timeout 接入 Ktor：通过 timeout { } 块覆盖全局 HttpTimeout 三键，
    // 单次请求不影响 client 默认值；null 直接跳过（沿用全局 30s）。
    private fun HttpRequestBuilder.applyTimeoutOverride(timeoutMs: Long?) {
        // One value replaces all three timeouts. For example, 5000 caps the connect, the idle
        // socket time and the whole request at 5 s each.
        if (timeoutMs == null) return
        timeout {
            requestTimeoutMillis = timeoutMs
            connectTimeoutMillis = timeoutMs
            socketTimeoutMillis = timeoutMs
        }
    }

    // 将签名头应用到请求构建器
    private fun HttpRequestBuilder.applyAuthHeaders(authHeaders: Map<String, String>) {
        // An empty map, as for third-party URLs, adds no headers at all.
        if (authHeaders.isEmpty()) return
        headers {
            authHeaders.forEach { (k, v) -> append(k, v) }
        }
    }

    // 业务层错误处理：code != 200 时抛出 ApiException；423 投递账号封禁事件，
    // 466 展示处罚提示，已登录用户的 401 触发登出回调
    // silentAuth=true 时 401 既不触发登出回调也不抛出
    private fun handleBusinessError(ajaxBase: AjaxBase, silentAuth: Boolean = false) {
        // Code 200 returns without action. 423 and 466 trigger their UI side effect and then
        // throw. 401 throws unless silentAuth is set. Every other code throws ApiException with
        // the server's msg.
        if (ajaxBase.code != 200) {
            if (ajaxBase.code == 423) {
                // 账号封禁：投递全局事件
                if (AppConfig.App.debug) println("🟡 [ToolsRequest] 423 账号已被封禁，投递 AccountBanned 事件")
                // The event is posted before the throw, and handleRequestError later skips the
                // toast for 423.
                AppEventBus.post(AppEvent.AccountBanned)
                throw ApiException(ajaxBase.code, ajaxBase.msg)
            } else if (ajaxBase.code == 466) {
                // 处罚拦截：展示处罚提示
                if (AppConfig.App.debug) println("🟡 [ToolsRequest] 466 处罚拦截，展示处罚提示")
                // The restriction UI gets the server's message. handleRequestError then shows no
                // toast for 466.
                AccessGate.showServerRestricted(ajaxBase.msg)
                throw ApiException(ajaxBase.code, ajaxBase.msg)
            } else if (ajaxBase.code == 401) {
                if (!silentAuth) {
                    // 游客请求产生的 401 不触发登出——用户尚未登录
                    if (!AccountManager.isLoggedIn()) {
                        if (AppConfig.App.debug) println("🟡 [ToolsRequest] 游客请求 401（未登录，跳过登出回调）")
                        // A guest 401 throws without calling onAuthExpired.
                        throw ApiException(ajaxBase.code, ajaxBase.msg)
                    }
                    // 已登录用户收到 401，token 失效，触发登出
                    if (AppConfig.App.debug) println("🟡 [ToolsRequest] 401 未登录，触发登出回调")
                    // The callback runs before the exception, so logout handling starts even if
                    // the caller catches the error.
                    onAuthExpired?.invoke()
                    throw ApiException(ajaxBase.code, ajaxBase.msg)
                } else {
                    // Does not throw, so request returns an ApiResponse that carries the 401 body.
                    if (AppConfig.App.debug) println("🟡 [ToolsRequest] 401 未登录（silentAuth=true，跳过登出回调）")
                }
            } else {
                // Covers every non-200 code not handled above, for example 500 or 403 in the JSON
                // envelope.
                throw ApiException(ajaxBase.code, ajaxBase.msg)
            }
        }
    }

    // 统一错误处理：LoginRequiredException 静默；ApiException 按 serverMessage 展示（423/466 除外）；
    // 其他异常记录日志并展示 "人气爆棚"。
    private fun handleRequestError(e: Exception) {
        // 游客请求被拦截的异常静默处理，不展示 Toast
        if (e is LoginRequiredException) return

        // Called only when showError is true. It shows a toast and never throws.
        when (e) {
            is ApiException -> {
                // 423 / 466 已在 handleBusinessError 中处理，这里不再提示
                if (e.code == 423 || e.code == 466) return
                // A null or blank server msg, for example from an error body that could not be
                // parsed, falls back to a generic failure text.
                val rawMessage = e.serverMessage?.takeIf { it.isNotBlank() } ?: "操作失败"
                if (AppConfig.App.debug) println("🟡 [ToolsRequest] 业务错误[${e.code}]: $rawMessage")
                AppToast.show(rawMessage)
            }
            else -> {
                // The exception message goes only to the log. The user sees a fixed generic toast.
                val rawMessage = e.message ?: ""
                AppLogger.e("ToolsRequest", "请求异常: $rawMessage", e)
                AppToast.show("人气爆棚")
            }
        }
    }

    // 构建完整 URL
    private fun buildFullUrl(path: String, customBaseUrl: String?): String {
        // A path starting with "http" is returned as is, even when customBaseUrl is given. Other
        // paths are joined as plain strings without adding a slash, so base "…/api" with "v1/x"
        // gives "…/apiv1/x".
        return if (customBaseUrl != null && !path.startsWith("http")) {
            "$customBaseUrl$path"
        } else if (!path.startsWith("http")) {
            "${AppConfig.Api.baseUrl}$path"
        } else {
            path
        }
    }

    const val REQUEST_TIMEOUT_OVERRIDE_HINT = "per-request timeout"

    // ===== SSE 默认超时常量 =====
    const val STREAM_CONNECT_TIMEOUT_MS = 30_000L
    /**
     * Default idle gap for postStream, used as its socket timeout.
     */
    const val STREAM_IDLE_TIMEOUT_MS = 60_000L
    /**
     * Default cap on the whole stream, used as its request timeout.
     */
    const val STREAM_TOTAL_TIMEOUT_MS = 180_000L

    /**
     * 把 HTTP 非 2xx 响应体解析成 [ApiException]。
     *
     * 读取 `{"code":...,"msg":"..."}`：code 缺失或非整数时用 [statusCode]，msg 缺失时为空串。
     * 解析失败一律包成 `ApiException(statusCode, "")`。
     *
     * @param statusCode 原 HTTP 状态码（用作 fallback 码）
     * @param bodyText 原始错误体（已被 caller 读掉的字符串）
     */
    internal fun apiExceptionFromErrorBody(statusCode: Int, bodyText: String): ApiException {
        // For example, {"code":"abc","msg":"x"} keeps msg "x" but falls back to statusCode. A body
        // that is HTML or a JSON array fails to parse, and so does a msg that is an object, and
        // all of these give ApiException(statusCode, "").
        return runCatching {
            val obj = json.parseToJsonElement(bodyText).jsonObject
            val code = obj["code"]?.jsonPrimitive?.intOrNull ?: statusCode
            val msg = obj["msg"]?.jsonPrimitive?.contentOrNull ?: ""
            ApiException(code, msg)
        }.getOrNull() ?: ApiException(statusCode, "")
    }

    /** Map<String, Any?> → JsonObject 的递归转换，用于 JSON body 序列化 */
    private fun buildJsonBody(data: Map<String, Any?>): JsonObject {
        // Keys are kept as they are, and each value goes through anyToJson.
        return buildJsonObject {
            data.forEach { (key, value) ->
                put(key, anyToJson(value))
            }
        }
    }

    /**
     * Unsigned types are checked after Number because they do not extend it. Types not listed fall
     * back to a string primitive of toString().
     */
    private fun anyToJson(v: Any?): JsonElement {
        return when (v) {
            // Null becomes JsonNull, and existing JsonElements pass through unchanged, which lets
            // callers embed prebuilt JSON.
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is UByte -> JsonPrimitive(v.toShort())
            is UShort -> JsonPrimitive(v.toInt())
            is UInt -> JsonPrimitive(v.toLong())
            is ULong -> JsonPrimitive(v.toString().toLong())
            is Map<*, *> -> buildJsonObject {
                // Map keys are stringified, so a null key becomes "" and the entry written last
                // under that key wins.
                v.forEach { (mapKey, mapValue) -> put(mapKey?.toString().orEmpty(), anyToJson(mapValue)) }
            }
            is Collection<*> -> buildJsonArray {
                // Element order is kept, and nested collections and maps are converted
                // recursively.
                v.forEach { add(anyToJson(it)) }
            }
            is Array<*> -> buildJsonArray {
                // Object arrays are converted like collections. Primitive arrays are handled by
                // the typed branches below.
                v.forEach { add(anyToJson(it)) }
            }
            is IntArray -> buildJsonArray { v.forEach { add(JsonPrimitive(it)) } }
            is LongArray -> buildJsonArray { v.forEach { add(JsonPrimitive(it)) } }
            is DoubleArray -> buildJsonArray { v.forEach { add(JsonPrimitive(it)) } }
            is FloatArray -> buildJsonArray { v.forEach { add(JsonPrimitive(it)) } }
            is BooleanArray -> buildJsonArray { v.forEach { add(JsonPrimitive(it)) } }
            else -> JsonPrimitive(v.toString())
        }
    }
}
