package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantAuthData
import com.telravo.app.api.model.GroupBuyMerchantSendCodeResult
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

object GroupBuyMerchantApi {
    private const val TAG = "GroupBuyMerchantApi"

    private const val PREFIX = "/merchant/groupbuy"

    private const val EXPIRED_FALLBACK_MSG = "团购商家登录已过期，请重新登录"

    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }

    /**
     * Always throws after dropping local state, so callers never continue with a dead token. A
     * delegate session drops only itself and the other sessions survive; any other session clears
     * the whole local store.
     */
    private fun expire(serverMsg: String): Nothing {
        val s = GroupBuyMerchantSession.activeSession()
        if (s != null && s.isDelegate) {
            // 代管会话失效：只移除该条、回退原商家
            if (AppConfig.App.debug) println(
                "🟡 [$TAG] " +
                    "代管会话失效（id=${s.id}，服务端：$serverMsg），" +
                    "移除该会话并回退原商家"
            )
            GroupBuyMerchantSession.removeSession(s.id)
        } else {
            // 非代管会话失效：清本地 session
            if (AppConfig.App.debug) println("🟡 [$TAG] 团购商家 token 失效（服务端：$serverMsg），清本地 session")
            GroupBuyMerchantSession.clear()
        }
        // A blank message, or the bare "Invalid token", is shown to the user as the localized
        // fallback instead.
        val msg = if (serverMsg.isBlank() || serverMsg == "Invalid token") EXPIRED_FALLBACK_MSG else serverMsg
        throw GroupBuyMerchantSessionExpiredException(msg)
    }

    /** 检查响应里的 401 → 过期 */
    private fun guard(resp: ApiResponse) {
        // Some 401s come back as a normal response rather than a thrown ApiException, so both
        // paths must end in expire.
        if (resp.code == 401) expire(resp.msg)
    }

    /** 取当前 token，无则视为过期 */
    private fun requireToken(): String =
        GroupBuyMerchantSession.token().ifEmpty { expire("") }

    // ---------- 公开接口（无 token） ----------

    private suspend fun publicPost(path: String, data: Map<String, Any?>?): ApiResponse =
        ToolsRequest.post("$PREFIX$path", data, needToken = false, needAppId = true, tokenOverride = "")

    // ---------- 带 token 接口（团购商家 token） ----------

    // token 由 requireToken() 显式传入
    private suspend fun getJson(path: String, param: Map<String, String>? = null): ApiResponse {
        // The merchant token goes in through tokenOverride with needToken=false, so the request
        // carries the group-buy merchant token, not the app's own.
        val resp = try {
            ToolsRequest.get(
                "$PREFIX$path", param,
                needToken = false,
                needAppId = true,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            // Only 401 ends the session. Other ApiExceptions are rethrown unchanged.
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    private suspend fun postJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.post(
                "$PREFIX$path", data,
                needToken = false,
                needAppId = true,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    private suspend fun putJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.put(
                "$PREFIX$path", data,
                needToken = false,
                needAppId = true,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    private suspend fun deleteJson(path: String): ApiResponse {
        val resp = try {
            ToolsRequest.delete(
                "$PREFIX$path",
                needToken = false,
                needAppId = true,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    // ---------- 公开接口方法 ----------

    /**
     * 发送短信验证码（公开接口）。
     */
    suspend fun sendCode(mobile: String, scene: String): GroupBuyMerchantSendCodeResult {
        // Runs before login, so no merchant token is involved.
        val resp = publicPost("/auth/send-code", mapOf("mobile" to mobile, "scene" to scene))
        val element = resp.dataElement()
        // A JSON null data field yields a default result instead of a decode error.
        val result: GroupBuyMerchantSendCodeResult? =
            if (element is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<GroupBuyMerchantSendCodeResult>(element)
        // 无 data 时返回空结果
        return result ?: GroupBuyMerchantSendCodeResult()
    }

    /**
     * 注册团购商家，返回认证数据。
     * @param providerInviteCode 可选，供应商邀请码（去除首尾空白后为空则不传）。
     */
    suspend fun register(
        mobile: String,
        smsCode: String,
        password: String,
        merchantName: String,
        agreeAgreement: Boolean = true,
        providerInviteCode: String = "",
    ): GroupBuyMerchantAuthData {
        val normalizedProviderCode = providerInviteCode.trim()
        val payload = buildMap<String, Any?> {
            put("mobile", mobile)
            put("sms_code", smsCode)
            put("password", password)
            put("merchant_name", merchantName)
            put("agree_agreement", agreeAgreement)
            // A code that is empty after trimming is left out of the payload rather than sent as
            // "".
            if (normalizedProviderCode.isNotEmpty()) put("provider_invite_code", normalizedProviderCode)
        }
        val resp = ToolsRequest.post(
            "$PREFIX/auth/register", payload,
            needToken = false, needAppId = true,
        )
        // Any code other than 200 throws ApiException with the server message. A 200 with null
        // data returns default auth data.
        if (resp.code == 200) {
            val element = resp.dataElement()
            val data: GroupBuyMerchantAuthData? =
                if (element is JsonNull) null
                else resp.jsonParser.decodeFromJsonElement<GroupBuyMerchantAuthData>(element)
            return data ?: GroupBuyMerchantAuthData()
        }
        throw ApiException(resp.code, resp.msg)
    }

}
