package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderAuthData
import com.telravo.app.api.model.GroupBuyProviderMe
import com.telravo.app.api.model.GroupBuyRegionList
import com.telravo.app.api.model.GroupBuyRegionOption
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderSession
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.concurrent.CancellationException

object GroupBuyProviderApi {

    // ============ 认证 ============

    /**
     * 注册入驻。走应用 token。
     * 请求体字段：mobile/sms_code/password/provider_name/provider_type/region_code/agree_agreement。
     */
    suspend fun register(
        mobile: String,
        smsCode: String,
        password: String,
        providerName: String,
        providerType: Int,
        regionCode: String,
        agreeAgreement: Boolean
    ): GroupBuyProviderAuthData {
        // Text fields are trimmed, but the password is sent as typed so leading or trailing spaces
        // stay part of it.
        val resp = appTokenPost(
            "/auth/register-with-app", mapOf(
                "mobile" to mobile.trim(),
                "sms_code" to smsCode.trim(),
                "password" to password,
                "provider_name" to providerName.trim(),
                "provider_type" to providerType,
                "region_code" to regionCode.trim(),
                "agree_agreement" to agreeAgreement
            )
        )
        val element = resp.dataElement()
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyProviderAuthData>(element)
        // A JSON null data field yields a default-constructed object instead of null, so callers
        // never get null here.
        return data ?: GroupBuyProviderAuthData()
    }

    /** 账号密码登录。 */
    suspend fun login(account: String, password: String): GroupBuyProviderAuthData {
        val resp = publicPost(
            "/auth/login", mapOf(
                "account" to account.trim(),
                "password" to password
            )
        )
        val element = resp.dataElement()
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyProviderAuthData>(element)
        return data ?: GroupBuyProviderAuthData()
    }

    /** 短信验证码登录。 */
    suspend fun loginBySms(mobile: String, smsCode: String): GroupBuyProviderAuthData {
        val resp = publicPost(
            "/auth/login-sms", mapOf(
                "mobile" to mobile.trim(),
                "sms_code" to smsCode.trim()
            )
        )
        val element = resp.dataElement()
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyProviderAuthData>(element)
        return data ?: GroupBuyProviderAuthData()
    }

    /** 应用 token 快速登录（请求体为空）。 */
    suspend fun loginByApp(): GroupBuyProviderAuthData {
        // The body is an empty map; the app token is the only credential.
        val resp = appTokenPost("/auth/login-app", emptyMap())
        val element = resp.dataElement()
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyProviderAuthData>(element)
        return data ?: GroupBuyProviderAuthData()
    }

    /** 重置密码（短信验证后设置新密码）。 */
    suspend fun resetPassword(mobile: String, smsCode: String, newPassword: String) {
        publicPost(
            "/auth/reset-password", mapOf(
                "mobile" to mobile.trim(),
                "sms_code" to smsCode.trim(),
                "new_password" to newPassword
            )
        )
    }

    /** 修改密码。 */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        postJson("/me/password", mapOf("old_password" to oldPassword, "new_password" to newPassword))
    }

    /**
     * 退出登录：调用后端退出接口，再清除本地会话。
     * 接口失败时也照常清除本地会话。
     */
    suspend fun logout() {
        try {
            postJson("/auth/logout")
        } catch (e: CancellationException) {
            // Rethrow cancellation so the generic Exception catch below does not swallow it and
            // leave the coroutine running as if logout had succeeded.
            throw e
        } catch (e: Exception) {
            // 网络失败仍清本地，不向上抛错
            log("退出登录接口失败（本地照常清理）: ${e.message}")
        } finally {
            // Runs on success, on a logged failure and on cancellation, so the local session is
            // always cleared.
            GroupBuyProviderSession.clear()
        }
    }

    // ============ 当前代理商 ============

    /** 当前代理商资料。 */
    suspend fun getMe(): GroupBuyProviderMe? {
        val resp = getJson("/me")
        val element = resp.dataElement()
        // Unlike the auth calls, a JSON null data field here gives null rather than a default
        // object.
        if (element is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement<GroupBuyProviderMe>(element)
    }

    // ============ 区域选择 ============

    /**
     * 区域列表。parentCode 为空时不带 parent_code 参数。不带 Token。
     */
    suspend fun listRegions(parentCode: String = ""): List<GroupBuyRegionOption> {
        // Whitespace-only codes count as blank and omit parent_code; a non-blank code is sent
        // untrimmed.
        val p = if (parentCode.isBlank()) null else mapOf("parent_code" to parentCode)
        val resp = getJson("/regions", p, withToken = false)
        val element = resp.dataElement()
        val regions = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyRegionList>(element)
        // A null data field or a null list both become an empty list.
        return regions?.list ?: emptyList()
    }

}
