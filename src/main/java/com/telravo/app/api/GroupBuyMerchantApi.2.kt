package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantApplyData
import com.telravo.app.api.model.GroupBuyMerchantAuthData
import com.telravo.app.api.model.GroupBuyMerchantBindAppResult
import com.telravo.app.api.model.GroupBuyMerchantMe
import com.telravo.app.api.model.GroupBuyMerchantQualificationData
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

object GroupBuyMerchantApi {

    suspend fun login(account: String, password: String): GroupBuyMerchantAuthData {
        val response = publicPost("/auth/login", mapOf("account" to account, "password" to password))
        val element = response.dataElement()
        // A JSON null data field yields an empty GroupBuyMerchantAuthData, so this never returns
        // null.
        val data: GroupBuyMerchantAuthData? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        return data ?: GroupBuyMerchantAuthData()
    }

    suspend fun loginBySms(mobile: String, smsCode: String): GroupBuyMerchantAuthData {
        val response = publicPost("/auth/login-sms", mapOf("mobile" to mobile, "sms_code" to smsCode))
        val element = response.dataElement()
        // Same rule as login: JSON null data becomes an empty result, never null.
        val data: GroupBuyMerchantAuthData? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        return data ?: GroupBuyMerchantAuthData()
    }

    suspend fun loginByApp(): GroupBuyMerchantAuthData {
        // Goes through the app's own session instead of the merchant token, so the
        // response code is checked here.
        val response = ToolsRequest.post(
            "/merchant/groupbuy/auth/login-app",
            emptyMap(),
            false,
            rawResponse = true,
        )
        // Any code other than 200 becomes an ApiException carrying the server's code and message.
        if (response.code != 200) {
            throw ApiException(response.code, response.msg)
        }
        val element = response.dataElement()
        val data: GroupBuyMerchantAuthData? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        return data ?: GroupBuyMerchantAuthData()
    }

    suspend fun resetPassword(mobile: String, smsCode: String, newPassword: String) {
        publicPost(
            "/auth/reset-password",
            mapOf("mobile" to mobile, "sms_code" to smsCode, "new_password" to newPassword),
        )
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        postJson("/me/password", mapOf("old_password" to oldPassword, "new_password" to newPassword))
    }

    /**
     * Server logout is best effort: any failure other than cancellation is only logged, and the
     * local session is cleared in every case, including when the coroutine is cancelled.
     */
    suspend fun logout() {
        try {
            postJson("/auth/logout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("退出登录接口失败（本地照常清理）: ${e.message}")
        } finally {
            GroupBuyMerchantSession.clear()
        }
    }

    /**
     * Returns null when the response data is JSON null; decode failures are not caught here and
     * reach the caller.
     */
    suspend fun getMe(): GroupBuyMerchantMe? {
        val response = getJson("/me")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    suspend fun getApply(): GroupBuyMerchantApplyData? {
        val response = getJson("/apply")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    suspend fun bindApp(mobile: String, smsCode: String): GroupBuyMerchantBindAppResult {
        // Mobile and code are trimmed so surrounding whitespace is never sent.
        val response = postJson(
            "/profile/bind-app",
            mapOf("mobile" to mobile.trim(), "sms_code" to smsCode.trim()),
        )
        val element = response.dataElement()
        val result: GroupBuyMerchantBindAppResult? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        // JSON null data becomes an empty GroupBuyMerchantBindAppResult rather than null.
        return result ?: GroupBuyMerchantBindAppResult()
    }

    suspend fun submitApply(payload: Map<String, Any>): GroupBuyMerchantApplyData? {
        val response = postJson("/apply", payload)
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    suspend fun getQualification(): GroupBuyMerchantQualificationData? {
        val response = getJson("/qualification")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }
}
