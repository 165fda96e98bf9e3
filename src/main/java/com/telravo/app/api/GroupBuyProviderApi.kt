/*
 * Wraps the group-buy service-provider HTTP endpoints under one path prefix. Each public method
 * builds a query map or request body, sends it through one of the private transport helpers, and
 * decodes the response's data element into a model; when the data is JSON null it returns null, an
 * empty list or a default model instead. The helpers use three token modes: public calls send an
 * empty token override, app-token calls let ToolsRequest apply its own default token, and provider
 * calls send the token read from GroupBuyProviderSession. For provider calls, a missing local
 * token, a thrown ApiException with code 401 and a response code 401 all end in expire, which
 * clears that shared session and throws GroupBuyProviderSessionExpiredException. Any other
 * business code is handed back to the caller inside the ApiResponse.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderSendCodeResult
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderSession
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import com.telravo.app.api.model.GroupBuyProviderAuthData
import com.telravo.app.api.model.GroupBuyProviderMe
import com.telravo.app.api.model.GroupBuyRegionList
import com.telravo.app.api.model.GroupBuyRegionOption
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.concurrent.CancellationException
import com.telravo.app.api.model.GroupBuyProviderApplyData
import com.telravo.app.api.model.GroupBuyProviderBindAppResult
import com.telravo.app.api.model.GroupBuyProviderDashboard
import com.telravo.app.api.model.GroupBuyProviderNotice
import com.telravo.app.api.model.GroupBuyProviderNoticeList
import com.telravo.app.api.model.GroupBuyProviderRegionBusiness
import com.telravo.app.api.model.GroupBuyProviderTrend
import com.telravo.app.api.model.GroupBuyRegionQuota
import com.telravo.app.api.model.GroupBuyProviderCommissionList
import com.telravo.app.api.model.GroupBuyProviderMerchantDetail
import com.telravo.app.api.model.GroupBuyProviderMerchantList
import com.telravo.app.api.model.GroupBuyProviderOrderList
import com.telravo.app.api.model.GroupBuyProviderStoreList
import com.telravo.app.api.model.GroupBuyProviderAccountList
import com.telravo.app.api.model.GroupBuyProviderInviteList
import com.telravo.app.api.model.GroupBuyProviderOrderDetail
import com.telravo.app.api.model.GroupBuyProviderBindingList
import com.telravo.app.api.model.GroupBuyProviderDraft
import com.telravo.app.api.model.GroupBuyProviderDraftList
import com.telravo.app.api.model.GroupBuyProviderInviteCreated
import com.telravo.app.api.model.GroupBuyProviderActionResult
import com.telravo.app.api.model.GroupBuyProviderSettlementInfo
import com.telravo.app.api.model.GroupBuyProviderWalletInfo
import com.telravo.app.api.model.GroupBuyProviderWalletRecordList
import com.telravo.app.api.model.GroupBuyProviderCommissionSummary
import com.telravo.app.api.model.GroupBuyProviderRegionInfo
import com.telravo.app.api.model.GroupBuyProviderSettlementDetail
import com.telravo.app.api.model.GroupBuyProviderSettlementList
import com.telravo.app.api.model.GroupBuyProviderWithdrawCreated
import com.telravo.app.api.model.GroupBuyProviderWithdrawDetail
import com.telravo.app.api.model.GroupBuyProviderWithdrawList
import kotlinx.serialization.serializer

object GroupBuyProviderApi {

    /**
     * Prefix for debug output printed by log and by expire.
     */
    private const val TAG = "GroupBuyProviderApi"

    /** 所有接口前缀 */
    private const val PREFIX = "/provider/groupbuy"

    /** token 失效时的兜底文案（服务端文案为空或为 "Invalid token" 时使用） */
    private const val EXPIRED_FALLBACK_MSG = "服务商登录已过期，请重新登录"

    // ─── 日志 ────────────────────────────────────────────────────

    /** 调试日志（仅 debug 构建生效）。 */
    private fun log(msg: String) {
        // Output goes to stdout via println, not a platform logger, and is skipped entirely when
        // AppConfig.App.debug is false.
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }

    // ─── 公共管道 ────────────────────────────────────────────────

    /**
     * 服务商 token 失效时的统一处理：清本地服务商 session，
     * 并抛 [GroupBuyProviderSessionExpiredException]（服务端文案为空或为 "Invalid token" 时用兜底文案）。
     */
    private fun expire(serverMsg: String): Nothing {
        if (AppConfig.App.debug) println("🟡 [$TAG] 服务商 token 失效（服务端：$serverMsg），清本地 session")
        // The session is cleared before the throw, so the local provider session is gone even if a
        // caller catches and ignores the exception.
        GroupBuyProviderSession.clear()
        // Example: serverMsg "" or "   " or "Invalid token" gives EXPIRED_FALLBACK_MSG. Any other
        // text, such as a server-side reason, is passed through unchanged as the exception
        // message.
        val msg = if (serverMsg.isBlank() || serverMsg == "Invalid token") EXPIRED_FALLBACK_MSG else serverMsg
        throw GroupBuyProviderSessionExpiredException(msg)
    }

    /**
     * 统一错误处理：响应 code 为 401 时视为服务商会话失效。
     */
    private fun guard(resp: ApiResponse) {
        // Only code 401 is treated here. Codes such as 400 or 500 pass through untouched and are
        // left to the caller to read from resp.
        if (resp.code == 401) {
            expire(resp.msg)
        }
    }

    /**
     * 取必传 token：本地没有 token 时不发请求，直接走 [expire]。
     */
    private fun requireToken(): String {
        // Read on every provider request, so a session cleared by expire or logout takes effect on
        // the next call.
        val token = GroupBuyProviderSession.token()
        // With no token no request is sent. expire("") throws with the fallback message, because
        // an empty server message is blank.
        if (token.isEmpty()) expire("")
        return token
    }

    /** 公开 POST（不带 token）。响应 code 为 401 时抛 ApiException，不触发 expire。 */
    private suspend fun publicPost(path: String, data: Map<String, Any?>): ApiResponse {
        // An empty tokenOverride sends the request without a provider token. These endpoints are
        // used before a provider session exists.
        val resp = ToolsRequest.post(PREFIX + path, data, tokenOverride = "")
        // A 401 here raises a plain ApiException and leaves GroupBuyProviderSession alone, because
        // no provider token was involved. Other non-200 codes are returned in resp.
        if (resp.code == 401) throw ApiException(resp.code, resp.msg)
        return resp
    }

    /**
     * 按默认 token 发出的 POST：响应 code 非 200（含 401）时抛 ApiException，不触发 expire。
     */
    private suspend fun appTokenPost(path: String, data: Map<String, Any?>): ApiResponse {
        // No tokenOverride is passed, so ToolsRequest's own default token is used rather than the
        // provider token.
        val resp = ToolsRequest.post(PREFIX + path, data)
        if (resp.code == 401) throw ApiException(resp.code, resp.msg)
        // Together with the line above, any code other than 200 becomes an ApiException. Callers
        // therefore only ever decode data from a 200 response.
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
        // try is an expression here: resp gets the request result, or the catch block rethrows.
        val resp = try {
            // requireToken runs inside the try and before the request. When withToken is false the
            // override is "", so no provider token is needed or sent.
            ToolsRequest.get(PREFIX + path, param = query, tokenOverride = if (withToken) requireToken() else "")
        } catch (e: ApiException) {
            // expire returns Nothing, so throw e below is reached only for non-401 codes or for
            // public GETs.
            if (withToken && e.code == 401) expire(e.serverMessage)
            throw e
        }
        // Public GETs skip guard, so a 401 response from them is returned to the caller like any
        // other code.
        if (withToken) guard(resp)
        return resp
    }

    /**
     * Same flow as getJson with withToken = true, for POST. data may be null for endpoints that
     * take no body, such as logout, revoke, confirm, submit and resend.
     */
    private suspend fun postJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.post(PREFIX + path, data, tokenOverride = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    /**
     * PUT counterpart of postJson, with the same token requirement and 401 handling.
     */
    private suspend fun putJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.put(PREFIX + path, data, tokenOverride = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    /**
     * DELETE counterpart of postJson. It takes no body, and the id travels in the path.
     */
    private suspend fun deleteJson(path: String): ApiResponse {
        val resp = try {
            ToolsRequest.delete(PREFIX + path, tokenOverride = requireToken())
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
        // mobile is trimmed, and scene is sent exactly as given.
        val resp = publicPost("/auth/send-code", mapOf("mobile" to mobile.trim(), "scene" to scene))
        val element: JsonElement = resp.dataElement()
        // A null data field yields a default-constructed result instead of a decode error.
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyProviderSendCodeResult.serializer(), element)
        return data ?: GroupBuyProviderSendCodeResult()
    }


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
        // Registration goes through appTokenPost, so a non-200 code throws ApiException, and a 401
        // does not touch the provider session.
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
        // Data that is JSON null gives an empty GroupBuyProviderAuthData, not null. Callers must
        // check its fields to tell success from an empty payload.
        val element = resp.dataElement()
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyProviderAuthData>(element)
        return data ?: GroupBuyProviderAuthData()
    }

    /** 账号密码登录。 */
    suspend fun login(account: String, password: String): GroupBuyProviderAuthData {
        // Public login. A 401 raises ApiException, and any other code is returned, then its data
        // is decoded the same way.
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
        // SMS login. mobile and sms_code are both trimmed before sending.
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
        // The body is an empty map. Identity comes only from ToolsRequest's default token, and
        // every non-200 code throws.
        val resp = appTokenPost("/auth/login-app", emptyMap())
        val element = resp.dataElement()
        val data = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyProviderAuthData>(element)
        return data ?: GroupBuyProviderAuthData()
    }

    /** 重置密码（短信验证后设置新密码）。 */
    suspend fun resetPassword(mobile: String, smsCode: String, newPassword: String) {
        // The result is not read. Only the exception from publicPost on 401, or a transport error,
        // reaches the caller.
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
        // A provider-token call, so a 401 here clears the session through expire.
        postJson("/me/password", mapOf("old_password" to oldPassword, "new_password" to newPassword))
    }

    /**
     * 退出登录：调用后端退出接口，再清除本地会话。
     * 接口失败时也照常清除本地会话。
     */
    suspend fun logout() {
        // postJson can fail before sending if no token is stored, and that failure is caught below
        // like a network error.
        try {
            postJson("/auth/logout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 网络失败仍清本地，不向上抛错
            log("退出登录接口失败（本地照常清理）: ${e.message}")
        } finally {
            // Runs after success, after a swallowed error and after cancellation, so the local
            // session is always cleared.
            GroupBuyProviderSession.clear()
        }
    }

    // ============ 当前代理商 ============

    /** 当前代理商资料。 */
    suspend fun getMe(): GroupBuyProviderMe? {
        // Null data means no profile, and the method returns null rather than a default object.
        val resp = getJson("/me")
        val element = resp.dataElement()
        if (element is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement<GroupBuyProviderMe>(element)
    }

    // ============ 区域选择 ============

    /**
     * 区域列表。parentCode 为空时不带 parent_code 参数。不带 Token。
     */
    suspend fun listRegions(parentCode: String = ""): List<GroupBuyRegionOption> {
        // A blank parentCode sends no query at all. A non-blank one is sent untrimmed, so "
        // 110000" keeps its spaces.
        val p = if (parentCode.isBlank()) null else mapOf("parent_code" to parentCode)
        // Public GET: no provider token is required, and a 401 is not turned into a session
        // expiry.
        val resp = getJson("/regions", p, withToken = false)
        val element = resp.dataElement()
        val regions = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<GroupBuyRegionList>(element)
        return regions?.list ?: emptyList()
    }

    // This file is an excerpt of GroupBuyProviderApi. It holds the requests for region quota and
    // checks, region and apply details, app binding, the dashboard, the trend and the notice list.
    // Members declared in other parts:
    //   private suspend fun getJson(path: String, param: Map<String, String>?, withToken: Boolean): ApiResponse
    //     (param and withToken have default values)
    //   private suspend fun postJson(path: String, data: Map<String, Any>): ApiResponse
    //   suspend fun listMerchants(keyword: String? = null, auditStatus: Int? = null, districtCode: String? = null,
    //                             page: Int = 1, pageSize: Int = 15): GroupBuyProviderMerchantList

    /** 查询某区域下团购名额，不带 token 请求。 */
    suspend fun getRegionQuota(regionCode: String): GroupBuyRegionQuota? {
        // The positional false is withToken, so the quota lookup is public and ignores the
        // provider session.
        val response = getJson("/regions/quota", mapOf("region_code" to regionCode), false)
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyRegionQuota.serializer(), element)
    }

    /** `/regions/check` —— 校验区域，data 为空时返回 null。 */
    suspend fun checkRegion(regionCode: String): GroupBuyRegionQuota? {
        // Unlike getRegionQuota, this lookup sends the provider token, so a 401 ends the session.
        // It decodes the same quota model.
        val response = getJson("/regions/check", mapOf("region_code" to regionCode))
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyRegionQuota.serializer(), element)
    }

    /** 当前服务商负责区域。 */
    suspend fun getRegion(): GroupBuyProviderRegionBusiness? {
        // The region assigned to the logged-in provider. Null data gives null.
        val response = getJson("/region")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderRegionBusiness.serializer(), element)
    }

    suspend fun getApply(): GroupBuyProviderApplyData? {
        // Returns null when the server has no application data for this provider.
        val response = getJson("/apply")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderApplyData.serializer(), element)
    }

    /**
     * The payload map is sent as the body unchanged: no trimming and no key renaming.
     */
    suspend fun submitApply(payload: Map<String, Any>) {
        postJson("/apply", payload)
    }

    /** `POST /profile/bind-app`，data 为空时返回默认结果。 */
    suspend fun bindApp(mobile: String, smsCode: String): GroupBuyProviderBindAppResult {
        // mobile and sms_code are trimmed. The provider token is required, and null data gives a
        // default result.
        val response = postJson("/profile/bind-app", mapOf("mobile" to mobile.trim(), "sms_code" to smsCode.trim()))
        return response.dataElement().let { element ->
            if (element is JsonNull) GroupBuyProviderBindAppResult()
            else response.jsonParser.decodeFromJsonElement(GroupBuyProviderBindAppResult.serializer(), element)
                    ?: GroupBuyProviderBindAppResult()
        }
    }

    suspend fun getDashboard(): GroupBuyProviderDashboard? {
        // Null data gives null, so callers must handle a missing overview.
        val response = getJson("/dashboard/overview")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderDashboard.serializer(), element)
    }

    suspend fun getTrend(days: Int = 30): GroupBuyProviderTrend {
        // days goes out as a string, for example getTrend(7) sends days=7.
        val response = getJson("/dashboard/trend", mapOf("days" to "$days"))
        val element = response.dataElement()
        // The fallback keeps the requested days, so an empty result for days = 7 still reports 7.
        if (element is JsonNull) return GroupBuyProviderTrend(days = days)
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderTrend.serializer(), element)
    }

    /**
     * The list is unwrapped from GroupBuyProviderNoticeList. A null data field and a null list
     * both give an empty list.
     */
    suspend fun listNotices(): List<GroupBuyProviderNotice> {
        val response = getJson("/notices")
        val element = response.dataElement()
        if (element is JsonNull) return emptyList()
        val wrapper = response.jsonParser.decodeFromJsonElement(GroupBuyProviderNoticeList.serializer(), element)
        return wrapper.list ?: emptyList()
    }

    /**
     * Paged merchant search. Only page and page_size are always sent, and each filter is added
     * only when it is set.
     */
    suspend fun listMerchants(
        keyword: String? = null,
        auditStatus: Int? = null,
        districtCode: String? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderMerchantList {
        val resp = getJson(
            "/merchants",
            buildMap {
                // Example: page = 2, pageSize = 15, keyword = "  tea ", auditStatus = null gives
                // page=2, page_size=15 and keyword=tea, with no audit_status.
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // A blank keyword such as "   " is dropped, and a non-blank one is trimmed before
                // sending.
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it.trim()) }
                auditStatus?.let { put("audit_status", it.toString()) }
                // A blank districtCode is dropped. A non-blank one is sent without trimming.
                districtCode?.takeIf { it.isNotBlank() }?.let { put("district_code", it) }
            }
        )
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderMerchantList()
        // The target type is inferred from the return type through the reified
        // decodeFromJsonElement overload.
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    /**
     * merchantId is put into the path as given, with no trimming or encoding in this method.
     */
    suspend fun getMerchant(merchantId: String): GroupBuyProviderMerchantDetail? {
        val resp = getJson("/merchants/$merchantId")
        val node = resp.dataElement()
        if (node is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    /**
     * Null data gives an empty GroupBuyProviderStoreList, not null.
     */
    suspend fun listMerchantStores(merchantId: String): GroupBuyProviderStoreList {
        val resp = getJson("/merchants/$merchantId/stores")
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderStoreList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    /**
     * Paged orders of one merchant. status is sent only when non-null.
     */
    suspend fun listMerchantOrders(
        merchantId: String,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderOrderList {
        val resp = getJson(
            "/merchants/$merchantId/orders",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            }
        )
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderOrderList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    /**
     * Paged commissions of one merchant, with the same query rules as listMerchantOrders.
     */
    suspend fun listMerchantCommissions(
        merchantId: String,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderCommissionList {
        val resp = getJson(
            "/merchants/$merchantId/commissions",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            }
        )
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderCommissionList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }


    /**
     * Paged store search. Blank keyword and districtCode are dropped, and businessStatus is sent
     * only when non-null.
     */
    suspend fun listStores(
        keyword: String? = null,
        districtCode: String? = null,
        businessStatus: Int? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderStoreList {
        val response = getJson(
            "/stores",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it.trim()) }
                districtCode?.takeIf { it.isNotBlank() }?.let { put("district_code", it) }
                businessStatus?.let { put("business_status", it.toString()) }
            }
        )
        // takeUnless turns JSON null into Kotlin null, and the elvis operator then returns the
        // empty list early.
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderStoreList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderStoreList.serializer(), data)
    }

    /**
     * Paged order search. Each optional filter is added only when present and non-blank.
     */
    suspend fun listOrders(
        status: Int? = null,
        storeId: String? = null,
        orderNo: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderOrderList {
        val response = getJson(
            "/orders",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
                // A store id of "0" is left out of the query, like a blank one.
                storeId?.takeIf { it.isNotBlank() && it != "0" }?.let { put("store_id", it) }
                // Only orderNo is trimmed. The start and end dates are sent exactly as passed.
                orderNo?.takeIf { it.isNotBlank() }?.let { put("order_no", it.trim()) }
                startDate?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
                endDate?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
            }
        )
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderOrderList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderOrderList.serializer(), data)
    }

    /**
     * Single order detail. Null data gives null.
     */
    suspend fun getOrder(orderId: String): GroupBuyProviderOrderDetail? {
        val response = getJson("/orders/$orderId")
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderOrderDetail.serializer(), data)
    }

    /**
     * Sub-account list, returned as an empty model when data is null.
     */
    suspend fun listAccounts(): GroupBuyProviderAccountList {
        val response = getJson("/accounts")
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderAccountList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderAccountList.serializer(), data)
    }

    /**
     * mobile and name are trimmed, while role and password are sent as given.
     */
    suspend fun createAccount(mobile: String, name: String, role: String, password: String) {
        postJson(
            "/accounts",
            mapOf(
                "mobile" to mobile.trim(),
                "name" to name.trim(),
                "role" to role,
                "password" to password
            )
        )
    }

    /**
     * Partial update: only parameters that are non-null go into the body.
     */
    suspend fun updateAccount(
        accountId: String,
        name: String? = null,
        role: String? = null,
        status: Int? = null,
        password: String? = null
    ) {
        // Sent with PUT and the provider token. An empty body is possible when every argument is
        // null.
        putJson(
            "/accounts/$accountId",
            buildMap {
                name?.let { put("name", it.trim()) }
                role?.let { put("role", it) }
                // status goes in as an Int, not a string, because this is a body map rather than a
                // query.
                status?.let { put("status", it) }
                // A blank password is left out, so passing "" keeps the current password unchanged
                // rather than sending an empty one.
                password?.takeIf { it.isNotBlank() }?.let { put("password", it) }
            }
        )
    }

    /**
     * DELETE with no body. The id is only in the path.
     */
    suspend fun deleteAccount(accountId: String) {
        deleteJson("/accounts/$accountId")
    }

    /**
     * Paged invite list, with status sent only when non-null.
     */
    suspend fun listInvites(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderInviteList {
        val response = getJson(
            "/invites",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            }
        )
        val data = response.dataElement().takeUnless { it is JsonNull } ?: return GroupBuyProviderInviteList()
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderInviteList.serializer(), data)
    }

    /**
     * max_uses and expire_days are sent as numbers in the JSON body.
     */
    suspend fun createInvite(maxUses: Int, expireDays: Int): GroupBuyProviderInviteCreated {
        val envelope = postJson(
            "/invites",
            mapOf(
                "max_uses" to maxUses,
                "expire_days" to expireDays,
            ),
        )
        // Null data gives a default-constructed GroupBuyProviderInviteCreated.
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderInviteCreated.serializer(),
                it,
            )
        } ?: GroupBuyProviderInviteCreated()
    }

    /**
     * POST with no body. The invite id is carried in the path.
     */
    suspend fun revokeInvite(inviteId: String) {
        postJson("/invites/$inviteId/revoke")
    }

    /**
     * The query map is built before the request. status is added only when non-null.
     */
    suspend fun listBindings(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderBindingList {
        val data = buildMap {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.let { put("status", it.toString()) }
        }
        val envelope = getJson("/bindings", data)
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderBindingList.serializer(),
                it,
            )
        } ?: GroupBuyProviderBindingList()
    }

    /**
     * No body is sent; the binding id in the path identifies what is confirmed.
     */
    suspend fun confirmBinding(bindingId: String) {
        postJson("/bindings/$bindingId/confirm")
    }

    /**
     * Rejection reason is optional.
     */
    suspend fun rejectBinding(bindingId: String, reason: String = "") {
        postJson(
            "/bindings/$bindingId/reject",
            buildMap {
                // A blank reason leaves the body as an empty map. A non-blank one is trimmed.
                if (reason.isNotBlank()) put("reason", reason.trim())
            },
        )
    }

    /**
     * Paged list of merchant drafts.
     */
    suspend fun listDrafts(
        status: Int? = null,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyProviderDraftList {
        val data = buildMap {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.let { put("status", it.toString()) }
            // isNullOrBlank lets keyword be used as non-null on this line. A blank keyword is
            // omitted.
            if (!keyword.isNullOrBlank()) put("keyword", keyword.trim())
        }
        val envelope = getJson("/merchants/drafts", data)
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderDraftList.serializer(),
                it,
            )
        } ?: GroupBuyProviderDraftList()
    }

    /**
     * Draft detail. Null data gives null.
     */
    suspend fun getDraft(draftId: String): GroupBuyProviderDraft? {
        val envelope = getJson("/merchants/drafts/$draftId")
        val element = envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull } ?: return null
        return envelope.jsonParser.decodeFromJsonElement(
            GroupBuyProviderDraft.serializer(),
            element,
        )
    }

    /**
     * Creates a merchant draft. Only the three text fields are trimmed.
     */
    suspend fun createDraft(
        merchantName: String,
        contactMobile: String,
        districtCode: String,
        stores: List<Map<String, Any?>>,
        qualification: Map<String, Any?>,
    ): GroupBuyProviderDraft {
        // stores and qualification are nested into the body unchanged.
        val envelope = postJson(
            "/merchants/drafts",
            mapOf(
                "merchant_name" to merchantName.trim(),
                "contact_mobile" to contactMobile.trim(),
                "district_code" to districtCode.trim(),
                "stores" to stores,
                "qualification" to qualification,
            ),
        )
        // Null data gives an empty GroupBuyProviderDraft rather than null.
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderDraft.serializer(),
                it,
            )
        } ?: GroupBuyProviderDraft()
    }

    /**
     * Resend takes no body. Null data gives an empty draft.
     */
    suspend fun resendDraft(draftId: String): GroupBuyProviderDraft {
        val envelope = postJson("/merchants/drafts/$draftId/resend")
        return envelope.dataElement().takeUnless { it is kotlinx.serialization.json.JsonNull }?.let {
            envelope.jsonParser.decodeFromJsonElement(
                GroupBuyProviderDraft.serializer(),
                it,
            )
        } ?: GroupBuyProviderDraft()
    }

    /**
     * As in rejectBinding, a blank reason gives an empty body map.
     */
    suspend fun cancelDraft(draftId: String, reason: String = "") {
        postJson(
            "/merchants/drafts/$draftId/cancel",
            buildMap {
                if (reason.isNotBlank()) put("reason", reason.trim())
            },
        )
    }

    /** 确认提交草稿：POST /merchants/drafts/{id}/confirm-submit，body { "code": "..." }。 */
    suspend fun confirmSubmitDraft(draftId: String, code: String): GroupBuyProviderActionResult {
        // code is trimmed before it is sent.
        val res = postJson("/merchants/drafts/$draftId/confirm-submit", mapOf("code" to code.trim()))
        val draft = res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderDraft.serializer(), it) }
        // Maps the returned draft onto an action result. Null data gives id "" and status 0, so 0
        // also stands for no returned status.
        return GroupBuyProviderActionResult(id = draft?.merchantId.orEmpty(), status = draft?.status ?: 0)
    }

    /** 直接提交草稿：POST /merchants/drafts/{id}/submit。 */
    suspend fun submitDraft(draftId: String): GroupBuyProviderActionResult {
        // Same as confirmSubmitDraft but without a code. The result is mapped from the draft in
        // the same way.
        val res = postJson("/merchants/drafts/$draftId/submit")
        val draft = res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderDraft.serializer(), it) }
        return GroupBuyProviderActionResult(id = draft?.merchantId.orEmpty(), status = draft?.status ?: 0)
    }

    /**
     * Wallet summary. Null data gives null.
     */
    suspend fun getWallet(): GroupBuyProviderWalletInfo? {
        val res = getJson("/wallet")
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderWalletInfo.serializer(), it) }
    }

    /**
     * Current settlement account. Null data gives null.
     */
    suspend fun getSettlementAccount(): GroupBuyProviderSettlementInfo? {
        val res = getJson("/settlement-account")
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderSettlementInfo.serializer(), it) }
    }

    /** 修改结算账户：body { bank_name, branch, account_name, account_no, remark? } */
    suspend fun submitSettlementChange(
        bankName: String,
        branch: String,
        accountName: String,
        accountNo: String,
        remark: String = "",
    ) {
        // The explicit <String, Any> type lets the map be passed where postJson expects
        // Map<String, Any?>.
        val body = buildMap<String, Any> {
            put("bank_name", bankName.trim())
            put("branch", branch.trim())
            put("account_name", accountName.trim())
            put("account_no", accountNo.trim())
            // A blank remark is left out. Unlike applyWithdraw, the other four fields are always
            // sent.
            if (remark.isNotBlank()) put("remark", remark.trim())
        }
        postJson("/settlement-account", body)
    }

    suspend fun listWalletRecords(
        bizType: Int? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyProviderWalletRecordList {
        // The map is inferred as MutableMap<String, String>, so every value, biz_type included, is
        // stored as text.
        val params = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        bizType?.let { params["biz_type"] = "$it" }
        // Blank dates are left out, and non-blank ones are sent untrimmed.
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val res = getJson("/wallet/records", params)
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderWalletRecordList.serializer(), it) }
            ?: GroupBuyProviderWalletRecordList()
    }

    suspend fun listCommissions(
        status: Int? = null,
        merchantId: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyProviderCommissionList {
        // Same query scheme as listWalletRecords, with merchant_id as an extra optional filter.
        val params = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        status?.let { params["status"] = "$it" }
        if (!merchantId.isNullOrBlank()) params["merchant_id"] = merchantId
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val res = getJson("/commissions", params)
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderCommissionList.serializer(), it) }
            ?: GroupBuyProviderCommissionList()
    }

    suspend fun getCommissionSummary(): GroupBuyProviderCommissionSummary? {
        val response = getJson("/commissions/summary")
        // The explicit nullable type argument is needed because a bare null default gives no type
        // to infer T from.
        return response.dataOr<GroupBuyProviderCommissionSummary?>(null)
    }

    suspend fun listSettlements(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderSettlementList {
        val data = mutableMapOf("page" to page.toString(), "page_size" to pageSize.toString())
        status?.let { data["status"] = it.toString() }
        val response = getJson("/settlements", data)
        // T is inferred from the non-null default, so null data gives an empty settlement list.
        return response.dataOr(GroupBuyProviderSettlementList())
    }

    suspend fun getSettlement(settlementId: String): GroupBuyProviderSettlementDetail? {
        val response = getJson("/settlements/$settlementId")
        return response.dataOr<GroupBuyProviderSettlementDetail?>(null)
    }

    /**
     * The amount is a Long in cents, so 12.50 in currency units is passed as 1250.
     */
    suspend fun applyWithdraw(amountCents: Long, accountType: Int, accountName: String, accountNo: String, bankName: String, remark: String = ""): GroupBuyProviderWithdrawCreated {
        // Every key is always present. remark is trimmed but sent even when empty, so "  " becomes
        // "".
        val data = mapOf(
            "amount_cents" to amountCents,
            "account_type" to accountType,
            "account_name" to accountName.trim(),
            "account_no" to accountNo.trim(),
            "bank_name" to bankName.trim(),
            "remark" to remark.trim(),
        )
        // Null data gives a default-constructed GroupBuyProviderWithdrawCreated.
        val response = postJson("/withdraws", data)
        return response.dataOr(GroupBuyProviderWithdrawCreated())
    }

    suspend fun listWithdraws(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderWithdrawList {
        val data = mutableMapOf("page" to page.toString(), "page_size" to pageSize.toString())
        status?.let { data["status"] = it.toString() }
        val response = getJson("/withdraws", data)
        // Null data gives an empty withdraw list.
        return response.dataOr(GroupBuyProviderWithdrawList())
    }

    suspend fun getWithdraw(withdrawId: String): GroupBuyProviderWithdrawDetail? {
        val response = getJson("/withdraws/$withdrawId")
        // Withdraw detail. Null data gives null.
        return response.dataOr<GroupBuyProviderWithdrawDetail?>(null)
    }

    suspend fun uploadInvoice(withdrawId: String, invoiceUrl: String) {
        // invoice_url is trimmed. The response body is not read.
        postJson("/withdraws/$withdrawId/invoice", mapOf("invoice_url" to invoiceUrl.trim()))
    }

    /**
     * Pure helper with no request: it gives an empty region info when the auth data carries none.
     */
    fun regionInfoOf(auth: GroupBuyProviderAuthData): GroupBuyProviderRegionInfo = auth.region ?: GroupBuyProviderRegionInfo()

    // Decodes the response data as T; falls back to [default] when the data is JSON null or decodes to null.
    private inline fun <reified T> ApiResponse.dataOr(default: T): T {
        val element = this.dataElement()
        if (element is JsonNull) return default
        // The serializer is looked up for the reified T, so a nullable T uses a serializer that
        // accepts JSON null.
        return this.jsonParser.decodeFromJsonElement(this.jsonParser.serializersModule.serializer<T>(), element) ?: default
    }
}
