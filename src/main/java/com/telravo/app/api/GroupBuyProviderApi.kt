package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderSendCodeResult
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderSession
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object GroupBuyProviderApi {

    private const val TAG = "GroupBuyProviderApi"

    /** 所有接口前缀 */
    private const val PREFIX = "/provider/groupbuy"

    /** token 失效时的兜底文案（服务端文案为空或为 "Invalid token" 时使用） */
    private const val EXPIRED_FALLBACK_MSG = "服务商登录已过期，请重新登录"

    // ─── 日志 ────────────────────────────────────────────────────

    /** 调试日志（仅 debug 构建生效）。 */
    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }

    // ─── 公共管道 ────────────────────────────────────────────────

    /**
     * 服务商 token 失效时的统一处理：清本地服务商 session，
     * 并抛 [GroupBuyProviderSessionExpiredException]（服务端文案为空或为 "Invalid token" 时用兜底文案）。
     */
    private fun expire(serverMsg: String): Nothing {
        if (AppConfig.App.debug) println("🟡 [$TAG] 服务商 token 失效（服务端：$serverMsg），清本地 session")
        // The session is cleared before the throw, so it is gone even if a caller catches the
        // exception.
        GroupBuyProviderSession.clear()
        // A blank message or exactly "Invalid token" becomes the fallback text; any other server
        // message is shown unchanged.
        val msg = if (serverMsg.isBlank() || serverMsg == "Invalid token") EXPIRED_FALLBACK_MSG else serverMsg
        throw GroupBuyProviderSessionExpiredException(msg)
    }

    /**
     * 统一错误处理：响应 code 为 401 时视为服务商会话失效。
     */
    private fun guard(resp: ApiResponse) {
        if (resp.code == 401) {
            expire(resp.msg)
        }
    }

    /**
     * 取必传 token：本地没有 token 时不发请求，直接走 [expire]。
     */
    private fun requireToken(): String {
        val token = GroupBuyProviderSession.token()
        if (token.isEmpty()) expire("")
        return token
    }

    /** 公开 POST（不带 token）。响应 code 为 401 时抛 ApiException，不触发 expire。 */
    private suspend fun publicPost(path: String, data: Map<String, Any?>): ApiResponse {
        val resp = ToolsRequest.post(PREFIX + path, data, needToken = false, isJson = true, service_type = "")
        // A 401 here throws without clearing the session; every other code is returned for the
        // caller to check.
        if (resp.code == 401) throw ApiException(resp.code, resp.msg)
        return resp
    }

    /**
     * 按默认 token 发出的 POST：响应 code 非 200（含 401）时抛 ApiException，不触发 expire。
     */
    private suspend fun appTokenPost(path: String, data: Map<String, Any?>): ApiResponse {
        val resp = ToolsRequest.post(PREFIX + path, data, needToken = false, isJson = true)
        if (resp.code == 401) throw ApiException(resp.code, resp.msg)
        // Any non-200 code throws, so callers only ever receive successful responses.
        if (resp.code != 200) throw ApiException(resp.code, resp.msg)
        return resp
    }

    /**
     * GET；必带 token 时：无 token → expire；
     * - ApiException 且 code 401 → expire
     * - 响应 code 401 → [guard] expire
     * - 其他业务错原样返回由页面提示
     * - `withToken=false`（公开 GET）不做上述特判。
     */
    private suspend fun getJson(
        path: String,
        query: Map<String, String>? = null,
        withToken: Boolean = true,
    ): ApiResponse {
        val resp = try {
            // requireToken runs while the arguments are built, so with no local token the session
            // expires and no request is sent.
            ToolsRequest.get(PREFIX + path, query = query, needToken = false, isJson = true, service_type = if (withToken) requireToken() else "")
        } catch (e: ApiException) {
            // expire never returns, so only non-401 errors are rethrown here; public GETs rethrow
            // every error unchanged.
            if (withToken && e.code == 401) expire(e.serverMessage)
            throw e
        }
        // Public GETs skip guard, so a 401 response is returned to the caller as is.
        if (withToken) guard(resp)
        return resp
    }

    private suspend fun postJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.post(PREFIX + path, data, needToken = false, isJson = true, service_type = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    private suspend fun putJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.put(PREFIX + path, data, needToken = false, isJson = true, service_type = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    private suspend fun deleteJson(path: String): ApiResponse {
        val resp = try {
            ToolsRequest.delete(PREFIX + path, needToken = false, isJson = true, service_type = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    // ─── 认证（公开，无 token） ────────────────────────────────────

    /** 发送服务商验证码 */
    suspend fun sendCode(mobile: String, scene: String): GroupBuyProviderSendCodeResult {
        // Only the mobile number is trimmed; scene is sent unchanged.
        val resp = publicPost("/auth/send-code", mapOf("mobile" to mobile.trim(), "scene" to scene))
        val element: JsonElement = resp.dataElement()
        // A JSON null data field yields a default result instead of a decode error.
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyProviderSendCodeResult.serializer(), element)
        return data ?: GroupBuyProviderSendCodeResult()
    }

}
