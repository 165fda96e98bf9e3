/*
 * Wraps the merchant group-buy backend under one path prefix: auth, onboarding, deals, stores,
 * staff, wallet, settlements, withdrawals, orders, voucher verification, refunds, reviews, store
 * links and provider binding. Authenticated calls go through getJson, postJson, putJson or
 * deleteJson. These read the current token from GroupBuyMerchantSession through requireToken, and
 * any 401 they see, thrown or inside a returned response, goes to expire. expire changes the
 * stored session and then throws, so callers never see a 401 ApiResponse from these helpers.
 * Public auth calls use publicPost or ToolsRequest directly and never touch the session. Each
 * public method decodes the response's data element with the response's own jsonParser, returning
 * either null or a default-constructed model when the data is JSON null.
 */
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
import com.telravo.app.api.model.GroupBuyMerchantApplyData
import com.telravo.app.api.model.GroupBuyMerchantBindAppResult
import com.telravo.app.api.model.GroupBuyMerchantMe
import com.telravo.app.api.model.GroupBuyMerchantQualificationData
import java.util.concurrent.CancellationException
import com.telravo.app.api.model.GroupBuyMerchantCategoryList
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.api.model.GroupBuyMerchantDashboard
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.api.model.GroupBuyMerchantDealCreated
import com.telravo.app.api.model.GroupBuyMerchantDealDetail
import com.telravo.app.api.model.GroupBuyMerchantDealList
import com.telravo.app.api.model.GroupBuyMerchantStoreList
import com.telravo.app.api.model.GroupBuyMerchantSettlementDetail
import com.telravo.app.api.model.GroupBuyMerchantSettlementList
import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.api.model.GroupBuyMerchantStoreCreated
import com.telravo.app.api.model.GroupBuyMerchantStoreDetail
import com.telravo.app.api.model.GroupBuyMerchantStoreStaffList
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import com.telravo.app.api.model.GroupBuyMerchantWithdrawCreated
import com.telravo.app.api.model.GroupBuyMerchantOrderDetail
import com.telravo.app.api.model.GroupBuyMerchantOrderList
import com.telravo.app.api.model.GroupBuyMerchantVerifyResult
import com.telravo.app.api.model.GroupBuyMerchantVoucherPreview
import com.telravo.app.api.model.GroupBuyMerchantWithdrawDetail
import com.telravo.app.api.model.GroupBuyMerchantWithdrawList
import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.api.model.GroupBuyMerchantRefundDetail
import com.telravo.app.api.model.GroupBuyMerchantRefundList
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecordList
import com.telravo.app.api.model.GroupBuyMerchantVerifyRevokeApplyList
import com.telravo.app.api.model.GroupBuyMerchantVerifyStats
import com.telravo.app.api.model.GroupBuyMerchantActionResult
import com.telravo.app.api.model.GroupBuyMerchantReviewList
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkAccepted
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkCreated
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkList
import com.telravo.app.api.model.GroupBuyMerchantProviderBindingOverview
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftActionResult
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftCodeResult
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftInfo
import com.telravo.app.api.model.GroupBuyMerchantProviderInviteCheck
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkSwitched
import kotlin.random.Random

/**
 * Holds no mutable fields, only constants. All session state lives in GroupBuyMerchantSession, and
 * each authenticated call reads the token at the moment it runs instead of keeping a copy.
 */
object GroupBuyMerchantApi {
    /**
     * Appears only in the debug lines printed by log and expire.
     */
    private const val TAG = "GroupBuyMerchantApi"

    /**
     * Placed in front of every relative path given to the helpers. For example,
     * getJson("/deals/7") requests "/merchant/groupbuy/deals/7". register builds the same prefix
     * inline, while loginByApp spells out its full path literally, so changing this constant does
     * not change that path.
     */
    private const val PREFIX = "/merchant/groupbuy"

    /**
     * Message put on the expiry exception when the server's own text is blank or is the literal
     * "Invalid token"; see the check in expire.
     */
    private const val EXPIRED_FALLBACK_MSG = "团购商家登录已过期，请重新登录"

    /**
     * Prints only when AppConfig.App.debug is true, so non-debug builds get no output from this
     * helper.
     */
    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }

    /**
     * Returns Nothing, so every caller stops here: the ifEmpty lambda in requireToken, guard, and
     * the 401 branches of the four request helpers. The stored session is changed before the
     * throw, so by the time GroupBuyMerchantSessionExpiredException reaches calling code, the
     * local state already reflects the expiry.
     */
    private fun expire(serverMsg: String): Nothing {
        val s = GroupBuyMerchantSession.activeSession()
        // Only an active session flagged isDelegate takes the narrow path, which removes just that
        // session by its id. A non-delegate session, or no active session at all (s is null),
        // takes the clear branch instead.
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
        // Picks the text the user will see. An empty or whitespace-only message, such as the ""
        // passed by requireToken, and the exact string "Invalid token" both become
        // EXPIRED_FALLBACK_MSG. Any other server text, for example "account frozen", is passed
        // through unchanged.
        val msg = if (serverMsg.isBlank() || serverMsg == "Invalid token") EXPIRED_FALLBACK_MSG else serverMsg
        throw GroupBuyMerchantSessionExpiredException(msg)
    }

    /** 检查响应里的 401 → 过期 */
    private fun guard(resp: ApiResponse) {
        // Handles a request that returns normally with code 401 in the body instead of throwing.
        // Every other code, success or failure, is left for the caller, which goes straight on to
        // decode the data element.
        if (resp.code == 401) expire(resp.msg)
    }

    /** 取当前 token，无则视为过期 */
    private fun requireToken(): String =
        GroupBuyMerchantSession.token().ifEmpty { expire("") }

    // ---------- 公开接口（无 token） ----------

    private suspend fun publicPost(path: String, data: Map<String, Any?>?): ApiResponse =
        ToolsRequest.post("$PREFIX$path", data, tokenOverride = "")

    // ---------- 带 token 接口（团购商家 token） ----------

    // token 由 requireToken() 显式传入
    private suspend fun getJson(path: String, param: Map<String, String>? = null): ApiResponse {
        // requireToken runs inside the try, so an empty token ends in expire before any request is
        // sent. Only an ApiException with code 401 is turned into expiry; every other ApiException
        // is rethrown unchanged for the caller to handle.
        val resp = try {
            ToolsRequest.get(
                "$PREFIX$path", param,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        // Second check for the case where ToolsRequest returned a response carrying 401 instead of
        // throwing. Both this and the catch above are needed to cover the two ways a 401 can
        // arrive.
        guard(resp)
        return resp
    }

    /**
     * Same token and 401 handling as getJson, but with a body. data defaults to null, which the
     * bodiless action calls rely on, for example submitDeal, onShelfDeal and acceptStoreLink.
     */
    private suspend fun postJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.post(
                "$PREFIX$path", data,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    /**
     * Same token and 401 handling as getJson, for PUT updates such as updateDeal, updateStore and
     * the SKU stock and price setters.
     */
    private suspend fun putJson(path: String, data: Map<String, Any?>? = null): ApiResponse {
        val resp = try {
            ToolsRequest.put(
                "$PREFIX$path", data,
                tokenOverride = requireToken(),
            )
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage)
            throw e
        }
        guard(resp)
        return resp
    }

    /**
     * Takes no body, so the target ids must be carried in the path, as in removeStoreStaff's
     * "/stores/{id}/staff/{accountId}".
     */
    private suspend fun deleteJson(path: String): ApiResponse {
        val resp = try {
            ToolsRequest.delete(
                "$PREFIX$path",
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
        // publicPost passes an empty tokenOverride and never calls requireToken. This call
        // therefore works before any merchant session exists, and a 401 here leaves the stored
        // session alone.
        val resp = publicPost("/auth/send-code", mapOf("mobile" to mobile, "scene" to scene))
        // The data element is decoded with the parser carried by the response itself. The same
        // check-JsonNull-then-decode pattern repeats in nearly every method below, each choosing
        // either null or an empty model as its fallback.
        val element = resp.dataElement()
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
        // Trimmed before the emptiness check. " AB12 " is sent as "AB12", while "   " leaves
        // provider_invite_code out of the payload entirely.
        val normalizedProviderCode = providerInviteCode.trim()
        val payload = buildMap<String, Any?> {
            put("mobile", mobile)
            put("sms_code", smsCode)
            put("password", password)
            put("merchant_name", merchantName)
            // Sent whether true or false; the default is true.
            put("agree_agreement", agreeAgreement)
            if (normalizedProviderCode.isNotEmpty()) put("provider_invite_code", normalizedProviderCode)
        }
        // Called without a tokenOverride, unlike publicPost, so ToolsRequest's default token
        // handling applies to this request.
        val resp = ToolsRequest.post(
            "$PREFIX/auth/register", payload,
        )
        // Only 200 counts as success. Any other code becomes an ApiException with the server's
        // code and message. A 200 with JSON null data yields an empty GroupBuyMerchantAuthData
        // rather than null.
        if (resp.code == 200) {
            val element = resp.dataElement()
            val data: GroupBuyMerchantAuthData? =
                if (element is JsonNull) null
                else resp.jsonParser.decodeFromJsonElement<GroupBuyMerchantAuthData>(element)
            return data ?: GroupBuyMerchantAuthData()
        }
        throw ApiException(resp.code, resp.msg)
    }


    /**
     * The decoded auth data is only returned; this method stores nothing in
     * GroupBuyMerchantSession. Account and password are sent exactly as given, without trimming.
     */
    suspend fun login(account: String, password: String): GroupBuyMerchantAuthData {
        val response = publicPost("/auth/login", mapOf("account" to account, "password" to password))
        val element = response.dataElement()
        val data: GroupBuyMerchantAuthData? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        return data ?: GroupBuyMerchantAuthData()
    }

    /**
     * Same decoding as login. The mobile number and SMS code are not trimmed here, unlike in
     * bindApp.
     */
    suspend fun loginBySms(mobile: String, smsCode: String): GroupBuyMerchantAuthData {
        val response = publicPost("/auth/login-sms", mapOf("mobile" to mobile, "sms_code" to smsCode))
        val element = response.dataElement()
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
        )
        // Every non-200 code becomes an ApiException. There is no expire path here, so a failure
        // does not change the stored merchant session.
        if (response.code != 200) {
            throw ApiException(response.code, response.msg)
        }
        val element = response.dataElement()
        val data: GroupBuyMerchantAuthData? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        return data ?: GroupBuyMerchantAuthData()
    }

    /**
     * The response is discarded; the method completes once publicPost returns.
     */
    suspend fun resetPassword(mobile: String, smsCode: String, newPassword: String) {
        publicPost(
            "/auth/reset-password",
            mapOf("mobile" to mobile, "sms_code" to smsCode, "new_password" to newPassword),
        )
    }

    /**
     * Goes through postJson, so a 401 on this call ends the merchant session through expire.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        postJson("/me/password", mapOf("old_password" to oldPassword, "new_password" to newPassword))
    }

    /**
     * The server call is best effort. The method returns normally even if logout fails, except
     * when the coroutine is cancelled.
     */
    suspend fun logout() {
        try {
            postJson("/auth/logout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including the expiry exception thrown by postJson, is only
            // logged.
            log("退出登录接口失败（本地照常清理）: ${e.message}")
        } finally {
            // Runs on success, failure and cancellation alike, so the local session is always
            // cleared afterwards. If postJson already went through expire, the session is cleared
            // a second time.
            GroupBuyMerchantSession.clear()
        }
    }

    /**
     * Returns null when the data is JSON null, unlike the list methods below, which fall back to
     * an empty model.
     */
    suspend fun getMe(): GroupBuyMerchantMe? {
        val response = getJson("/me")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    /**
     * Same nullable decoding as getMe, for the current application record.
     */
    suspend fun getApply(): GroupBuyMerchantApplyData? {
        val response = getJson("/apply")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    /**
     * Mobile and SMS code are trimmed before sending, so " 138... " arrives without its spaces.
     * JSON null data yields an empty GroupBuyMerchantBindAppResult.
     */
    suspend fun bindApp(mobile: String, smsCode: String): GroupBuyMerchantBindAppResult {
        val response = postJson(
            "/profile/bind-app",
            mapOf("mobile" to mobile.trim(), "sms_code" to smsCode.trim()),
        )
        val element = response.dataElement()
        val result: GroupBuyMerchantBindAppResult? =
            if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
        return result ?: GroupBuyMerchantBindAppResult()
    }

    /**
     * The caller's map is sent as the body unchanged. Validation and key names are left to the
     * caller.
     */
    suspend fun submitApply(payload: Map<String, Any>): GroupBuyMerchantApplyData? {
        val response = postJson("/apply", payload)
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    /**
     * Null when the server returns no qualification data.
     */
    suspend fun getQualification(): GroupBuyMerchantQualificationData? {
        val response = getJson("/qualification")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(element)
    }

    // Merchant qualification, category, dashboard, deal and store requests.
    //
    // Request helpers declared with the class's other members:
    //   private suspend fun getJson(path: String, param: Map<String, String> = ...): ApiResponse
    //   private suspend fun postJson(path: String, data: Map<String, Any> = ...): ApiResponse
    //   private suspend fun putJson(path: String, data: Map<String, Any>): ApiResponse
    //   private suspend fun deleteJson(path: String): ApiResponse

    suspend fun submitQualification(
        licenseUrl: String,
        licenseExpireDate: String,
        industryLicenseUrls: List<String>,
    ): GroupBuyMerchantApplyData? {
        // industry_license_urls goes into the body as a List value next to the two strings. The
        // expiry date string is passed through unchecked.
        val resp = postJson(
            "/qualification",
            mapOf(
                "license_url" to licenseUrl,
                "license_expire_date" to licenseExpireDate,
                "industry_license_urls" to industryLicenseUrls,
            ),
        )
        val data = resp.dataElement()
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantApplyData.serializer(), data)
    }

    /**
     * Unwraps the list field of the category wrapper. JSON null data gives an empty list rather
     * than null.
     */
    suspend fun getCategories(): List<GroupBuyMerchantCategoryNode> {
        val resp = getJson("/categories")
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantCategoryList.serializer(), data)
        return typed?.list ?: emptyList()
    }

    /**
     * Reads the overview endpoint; JSON null data gives null.
     */
    suspend fun getDashboard(): GroupBuyMerchantDashboard? {
        val resp = getJson("/dashboard/overview")
        val data = resp.dataElement()
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDashboard.serializer(), data)
    }

    suspend fun listDeals(
        keyword: String? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantDealList {
        // page and page_size are always sent, defaulting to 1 and 15.
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        )
        // The blank check comes before the trim. "  tea " is sent as "tea", while "   " and null
        // both leave keyword out.
        keyword?.takeIf(String::isNotBlank)?.let { params["keyword"] = it.trim() }
        // Only null is skipped, so a status of 0 is still sent as "0".
        status?.let { params["status"] = it.toString() }
        val resp = getJson("/deals", params)
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDealList.serializer(), data)
        return typed ?: GroupBuyMerchantDealList()
    }

    /**
     * Decodes the detail wrapper and returns only its deal. JSON null data, or a wrapper without a
     * deal, gives null.
     */
    suspend fun getDeal(dealId: String): GroupBuyMerchantDeal? {
        val resp = getJson("/deals/$dealId")
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDealDetail.serializer(), data)
        return typed?.deal
    }

    /**
     * The caller's map is sent as the body unchanged. JSON null data gives an empty
     * GroupBuyMerchantDealCreated.
     */
    suspend fun createDeal(payload: Map<String, Any>): GroupBuyMerchantDealCreated {
        val resp = postJson("/deals", payload)
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDealCreated.serializer(), data)
        return typed ?: GroupBuyMerchantDealCreated()
    }

    /**
     * Any returned data is ignored. Only errors, and 401 through expire, reach the caller.
     */
    suspend fun updateDeal(dealId: String, payload: Map<String, Any>) {
        putJson("/deals/$dealId", payload)
    }

    suspend fun deleteDeal(dealId: String) {
        deleteJson("/deals/$dealId")
    }

    /**
     * Bodiless action POST; the deal id travels in the path.
     */
    suspend fun submitDeal(dealId: String) {
        postJson("/deals/$dealId/submit")
    }

    /**
     * Bodiless action POST, like submitDeal.
     */
    suspend fun onShelfDeal(dealId: String) {
        postJson("/deals/$dealId/on-shelf")
    }

    /**
     * Bodiless action POST, like onShelfDeal.
     */
    suspend fun offShelfDeal(dealId: String) {
        postJson("/deals/$dealId/off-shelf")
    }

    suspend fun setDealSkuStock(dealId: String, skuId: String, stock: Int) {
        // Negative values are clamped before sending, so -3 goes out as 0 and 12 stays 12.
        putJson("/deals/$dealId/sku/$skuId/stock", mapOf("stock" to stock.coerceAtLeast(0)))
    }

    /**
     * Both prices are sent as whole cents with no clamping or check of how they relate to each
     * other. For example, a price of 19.90 is passed in as 1990.
     */
    suspend fun setDealSkuPrice(dealId: String, skuId: String, salePriceCents: Long, originalPriceCents: Long) {
        putJson(
            "/deals/$dealId/sku/$skuId/price",
            mapOf(
                "sale_price_cents" to salePriceCents,
                "original_price_cents" to originalPriceCents,
            ),
        )
    }

    /**
     * Same query building as listDeals, but page_size defaults to 50 and there is no status
     * filter.
     */
    suspend fun listStores(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 50,
    ): GroupBuyMerchantStoreList {
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        )
        keyword?.takeIf(String::isNotBlank)?.let { params["keyword"] = it.trim() }
        val resp = getJson("/stores", params)
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantStoreList.serializer(), data)
        return typed ?: GroupBuyMerchantStoreList()
    }

    // ---------------- 门店 ----------------

    suspend fun getStore(storeId: String): GroupBuyMerchantStore? {
        // Unwraps the detail wrapper to its store. JSON null data gives null.
        val response = getJson("/stores/$storeId")
        val element = response.dataElement()
        val detail = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantStoreDetail.serializer(),
                element
            )
        }
        return detail?.store
    }

    /**
     * The caller's map is sent as the body unchanged. JSON null data gives an empty
     * GroupBuyMerchantStoreCreated.
     */
    suspend fun createStore(payload: Map<String, Any>): GroupBuyMerchantStoreCreated {
        val response = postJson("/stores", payload)
        val element = response.dataElement()
        val created = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantStoreCreated.serializer(),
                element
            )
        }
        return created ?: GroupBuyMerchantStoreCreated()
    }

    suspend fun updateStore(storeId: String, payload: Map<String, Any>) {
        // Any returned data is ignored.
        putJson("/stores/$storeId", payload)
    }

    suspend fun deleteStore(storeId: String) {
        // The store id travels only in the path.
        deleteJson("/stores/$storeId")
    }

    suspend fun setStoreBusinessStatus(storeId: String, businessStatus: Int) {
        // Uses POST on the status sub-path rather than the PUT used by updateStore. The integer
        // status is sent unchecked.
        val payload = mapOf<String, Any>("business_status" to businessStatus)
        postJson("/stores/$storeId/status", payload)
    }

    // ---------------- 员工 ----------------

    suspend fun listStoreStaff(storeId: String): GroupBuyMerchantStoreStaffList {
        // JSON null data gives an empty GroupBuyMerchantStoreStaffList.
        val response = getJson("/stores/$storeId/staff")
        val element = response.dataElement()
        val list = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantStoreStaffList.serializer(),
                element
            )
        }
        return list ?: GroupBuyMerchantStoreStaffList()
    }

    suspend fun addStoreStaff(storeId: String, accountId: String) {
        // The account id goes in the body here, whereas removeStoreStaff puts it in the path.
        val payload = mapOf<String, Any>("account_id" to accountId)
        postJson("/stores/$storeId/staff", payload)
    }

    suspend fun removeStoreStaff(storeId: String, accountId: String) {
        // No body; both ids are carried in the path.
        deleteJson("/stores/$storeId/staff/$accountId")
    }

    // ---------------- 钱包 ----------------

    suspend fun getWallet(): GroupBuyMerchantWalletInfo? {
        // JSON null data gives null.
        val response = getJson("/wallet")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(
            GroupBuyMerchantWalletInfo.serializer(),
            element
        )
    }

    // ---------------- 结算 ----------------

    suspend fun listSettlements(
        status: Int? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyMerchantSettlementList {
        // LinkedHashMap keeps insertion order, so the query lists page and page_size first, then
        // whichever filters are present.
        val params = LinkedHashMap<String, String>()
        params["page"] = page.toString()
        params["page_size"] = pageSize.toString()
        if (status != null) params["status"] = status.toString()
        // Blank dates are left out. Non-blank ones are sent exactly as given, untrimmed.
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val response = getJson("/settlements", params)
        val element = response.dataElement()
        val list = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantSettlementList.serializer(),
                element
            )
        }
        // JSON null data gives an empty GroupBuyMerchantSettlementList.
        return list ?: GroupBuyMerchantSettlementList()
    }

    /**
     * JSON null data gives null.
     */
    suspend fun getSettlement(settlementId: String): GroupBuyMerchantSettlementDetail? {
        val response = getJson("/settlements/$settlementId")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(
            GroupBuyMerchantSettlementDetail.serializer(),
            element
        )
    }

    // ---------------- 提现 ----------------

    suspend fun applyWithdraw(
        amountCents: Long,
        accountType: Int,
        accountName: String,
        accountNo: String,
        bankName: String,
        remark: String = ""
    ): GroupBuyMerchantWithdrawCreated {
        // remark is always included, even when empty, unlike createStoreLink, which drops a blank
        // remark. Amount is in cents, and the account fields are sent unaltered.
        val payload = mapOf<String, Any>(
            "amount_cents" to amountCents,
            "account_type" to accountType,
            "account_name" to accountName,
            "account_no" to accountNo,
            "bank_name" to bankName,
            "remark" to remark
        )
        val response = postJson("/withdraws", payload)
        val element = response.dataElement()
        val created = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantWithdrawCreated.serializer(),
                element
            )
        }
        return created ?: GroupBuyMerchantWithdrawCreated()
    }


    // ── 提现管理 ─────────────────────────────────────────────────────────────

    suspend fun listWithdraws(
        status: Int? = null, startDate: String? = null, endDate: String? = null,
        page: Int = 1, pageSize: Int = 15,
    ): GroupBuyMerchantWithdrawList {
        // Values are built with string templates, so page 2 becomes "2".
        val p = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        status?.let { p["status"] = "$it" }
        startDate?.takeIf { it.isNotBlank() }?.let { p["start_date"] = it }
        endDate?.takeIf { it.isNotBlank() }?.let { p["end_date"] = it }
        val raw = getJson("/withdraws", p)
        val el = raw.dataElement()
        // JSON null data gives an empty list model rather than null.
        if (el is JsonNull) return GroupBuyMerchantWithdrawList()
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantWithdrawList.serializer(), el)
    }

    /**
     * JSON null data gives null.
     */
    suspend fun getWithdraw(withdrawId: String): GroupBuyMerchantWithdrawDetail? {
        val raw = getJson("/withdraws/$withdrawId")
        val el = raw.dataElement()
        if (el is JsonNull) return null
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantWithdrawDetail.serializer(), el)
    }

    // ── 订单管理 ─────────────────────────────────────────────────────────────

    suspend fun listOrders(
        status: Int? = null, storeId: String? = null, dealId: String? = null,
        voucherCode: String? = null, userKeyword: String? = null, keyword: String? = null,
        startTime: String? = null, endTime: String? = null, page: Int = 1, pageSize: Int = 15,
    ): GroupBuyMerchantOrderList {
        // Each string filter is left out when null or blank and otherwise sent untrimmed. status
        // is left out only when null.
        val p = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        status?.let { p["status"] = "$it" }
        storeId?.takeIf { it.isNotBlank() }?.let { p["store_id"] = it }
        dealId?.takeIf { it.isNotBlank() }?.let { p["deal_id"] = it }
        voucherCode?.takeIf { it.isNotBlank() }?.let { p["voucher_code"] = it }
        userKeyword?.takeIf { it.isNotBlank() }?.let { p["user_keyword"] = it }
        keyword?.takeIf { it.isNotBlank() }?.let { p["keyword"] = it }
        startTime?.takeIf { it.isNotBlank() }?.let { p["start_time"] = it }
        endTime?.takeIf { it.isNotBlank() }?.let { p["end_time"] = it }
        val raw = getJson("/orders", p)
        val el = raw.dataElement()
        if (el is JsonNull) return GroupBuyMerchantOrderList()
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantOrderList.serializer(), el)
    }

    /**
     * JSON null data gives null.
     */
    suspend fun getOrder(orderId: String): GroupBuyMerchantOrderDetail? {
        val raw = getJson("/orders/$orderId")
        val el = raw.dataElement()
        if (el is JsonNull) return null
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantOrderDetail.serializer(), el)
    }

    // ── 券核销 ───────────────────────────────────────────────────────────────

    /** 按 `code` 或 `qr_token` 查询券（/verify/query） */
    suspend fun queryVoucher(code: String? = null, qrToken: String? = null): GroupBuyMerchantVoucherPreview? {
        // Both keys are sent when both are non-blank. When both are blank or null, the request
        // still goes out with an empty query map.
        val p = mutableMapOf<String, String>()
        code?.takeIf { it.isNotBlank() }?.let { p["code"] = it }
        qrToken?.takeIf { it.isNotBlank() }?.let { p["qr_token"] = it }
        val raw = getJson("/verify/query", p)
        val el = raw.dataElement()
        if (el is JsonNull) return null
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantVoucherPreview.serializer(), el)
    }

    /** 核销用券（POST /verify） */
    suspend fun verify(
        voucherCode: String = "", qrToken: String = "", storeId: String = "0",
        verifyUses: Int = 1, requestId: String = newRequestId(), deviceId: String = DeviceInfo.deviceId,
    ): GroupBuyMerchantVerifyResult? {
        // voucher_code and qr_token are added only when non-blank, so calling with both at their
        // defaults sends neither. store_id, verify_uses, request_id and device_id are always
        // present.
        val data = buildMap<String, Any> {
            if (voucherCode.isNotBlank()) put("voucher_code", voucherCode)
            if (qrToken.isNotBlank()) put("qr_token", qrToken)
            // Defaults to the string "0" when the caller gives no store.
            put("store_id", storeId)
            put("verify_uses", verifyUses)
            // The default is a fresh newRequestId() on every call. A caller that retries and wants
            // the retry to carry the same id must pass that id in itself.
            put("request_id", requestId)
            // The default is read from DeviceInfo.deviceId each time the method is called.
            put("device_id", deviceId)
        }
        val raw = postJson("/verify", data)
        val el = raw.dataElement()
        if (el is JsonNull) return null
        // JSON null data gives null rather than an empty result.
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyResult.serializer(), el)
    }

    // The calls for verification records, revoke applications, verification statistics and refunds.
    // The members they use that are declared elsewhere in the class are:
    //   private suspend fun getJson(path: String, param: Map<String, String> (has a default)): ApiResponse
    //   private suspend fun postJson(path: String, data: Map<String, Any>): ApiResponse

    /** 核销记录 `/verify/records` */
    suspend fun listVerifyRecords(
        status: Int? = null,
        storeId: String? = null,
        operatorId: String? = null,
        voucherCode: String? = null,
        keyword: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantVerifyRecordList {
        // The date pair and the time pair are independent; all four may be sent together. Each
        // string filter is dropped when null or blank and otherwise sent untrimmed.
        val resp = getJson(
            "/verify/records",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
                storeId?.takeIf { it.isNotBlank() }?.let { put("store_id", it) }
                operatorId?.takeIf { it.isNotBlank() }?.let { put("operator_id", it) }
                voucherCode?.takeIf { it.isNotBlank() }?.let { put("voucher_code", it) }
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
                dateFrom?.takeIf { it.isNotBlank() }?.let { put("date_from", it) }
                dateTo?.takeIf { it.isNotBlank() }?.let { put("date_to", it) }
                startTime?.takeIf { it.isNotBlank() }?.let { put("start_time", it) }
                endTime?.takeIf { it.isNotBlank() }?.let { put("end_time", it) }
            },
        )
        val data = resp.dataElement()
        return if (data is JsonNull) {
            // JSON null data gives an empty record list.
            GroupBuyMerchantVerifyRecordList()
        } else {
            resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyRecordList.serializer(), data)
        }
    }

    /** @deprecated 使用 [applyVerifyRevoke] 走撤销申请流程 */
    @Deprecated("使用 applyVerifyRevoke 走撤销申请流程")
    suspend fun revokeVerify(verifyId: String, reason: String = "") {
        // With a blank reason the body is an empty map rather than a missing body.
        postJson(
            "/verify/$verifyId/revoke",
            buildMap { if (reason.isNotBlank()) put("reason", reason) },
        )
    }

    /** 提交核销撤销申请 `POST /verify/{id}/revoke-apply` */
    suspend fun applyVerifyRevoke(verifyId: String, reason: String) {
        // reason is always sent, trimmed, even when trimming leaves it empty.
        postJson(
            "/verify/$verifyId/revoke-apply",
            buildMap { put("reason", reason.trim()) },
        )
    }

    /** 撤销申请列表 `GET /verify-revoke-applies` */
    suspend fun listVerifyRevokeApplies(
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantVerifyRevokeApplyList {
        // Only page, page_size and an optional status; status 0 is still sent.
        val resp = getJson(
            "/verify-revoke-applies",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            },
        )
        val data = resp.dataElement()
        return if (data is JsonNull) {
            GroupBuyMerchantVerifyRevokeApplyList()
        } else {
            resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyRevokeApplyList.serializer(), data)
        }
    }

    /** 核销统计 `/verify/stats` */
    suspend fun getVerifyStats(): GroupBuyMerchantVerifyStats? {
        // JSON null data gives null.
        val resp = getJson("/verify/stats")
        val data = resp.dataElement()
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyStats.serializer(), data)
    }

    /** 售后/退款 `/refunds` */
    suspend fun listRefunds(
        status: String? = null,
        refundType: Int? = null,
        keyword: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantRefundList {
        // status is a String here, dropped when blank, while refund_type is an Int dropped only
        // when null.
        val resp = getJson(
            "/refunds",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
                refundType?.let { put("refund_type", it.toString()) }
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
                startDate?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
                endDate?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
            },
        )
        val data = resp.dataElement()
        return if (data is JsonNull) {
            GroupBuyMerchantRefundList()
        } else {
            resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantRefundList.serializer(), data)
        }
    }

    /** 售后/退款 `/refunds/{id}` */
    suspend fun getRefund(refundId: String): GroupBuyMerchantRefundDetail? {
        // JSON null data gives null.
        val resp = getJson("/refunds/$refundId")
        val data = resp.dataElement()
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantRefundDetail.serializer(), data)
    }

    suspend fun approveRefund(refundId: String): GroupBuyMerchantActionResult {
        // No body; the refund id is carried in the path.
        val response = postJson("/refunds/$refundId/approve")
        val element = response.dataElement()
        // A JSON null payload falls back to a result carrying only the refund id.
        val result = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantActionResult>(element)
        return result
            ?: GroupBuyMerchantActionResult(refundId)
    }

    suspend fun rejectRefund(refundId: String, reason: String): GroupBuyMerchantActionResult {
        // reason is trimmed and always sent. The same refund-id fallback as approveRefund applies
        // below.
        val response = postJson("/refunds/$refundId/reject", mapOf("reason" to reason.trim()))
        val element = response.dataElement()
        val result = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantActionResult>(element)
        return result
            ?: GroupBuyMerchantActionResult(refundId)
    }

    suspend fun listReviews(
        status: Int? = null,
        rating: Int? = null,
        keyword: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantReviewList {
        // dateFrom and dateTo go out under start_date and end_date, whereas listVerifyRecords
        // sends its date pair as date_from and date_to.
        val params = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.let { put("status", it.toString()) }
            rating?.let { put("rating", it.toString()) }
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
            dateFrom?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
            dateTo?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
        }
        val response = getJson("/reviews", params)
        val element = response.dataElement()
        // JSON null data gives an empty review list.
        val list = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantReviewList>(element)
        return list
            ?: GroupBuyMerchantReviewList()
    }

    suspend fun appealReview(reviewId: String, reason: String) {
        // reason is trimmed and always sent.
        postJson("/reviews/$reviewId/appeal", mapOf("reason" to reason.trim()))
    }

    suspend fun createStoreLink(
        target: String,
        targetType: String = "auto",
        inviteStoreName: String = "",
        remark: String = "",
    ): GroupBuyMerchantStoreLinkCreated {
        val response = postJson(
            "/store-links",
            buildMap {
                // target is always trimmed and sent.
                put("target", target.trim())
                // A blank targetType becomes "auto", so both "" and "  " send "auto". A non-blank
                // value such as "mobile" is sent as is, without trimming.
                put("target_type", targetType.ifBlank { "auto" })
                // The optional fields are checked for blankness and then trimmed when present, so
                // " Shop A " is sent as "Shop A".
                if (inviteStoreName.isNotBlank()) put("invite_store_name", inviteStoreName.trim())
                if (remark.isNotBlank()) put("remark", remark.trim())
            },
        )
        val element = response.dataElement()
        val created = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkCreated>(element)
        // JSON null data gives an empty GroupBuyMerchantStoreLinkCreated.
        return created ?: GroupBuyMerchantStoreLinkCreated()
    }

    suspend fun listOutboundStoreLinks(): GroupBuyMerchantStoreLinkList {
        // Same decoding as the inbound list; only the path segment differs.
        val response = getJson("/store-links/outbound")
        val element = response.dataElement()
        val list = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkList>(element)
        return list
            ?: GroupBuyMerchantStoreLinkList()
    }

    suspend fun listInboundStoreLinks(): GroupBuyMerchantStoreLinkList {
        // JSON null data gives an empty link list.
        val response = getJson("/store-links/inbound")
        val element = response.dataElement()
        val list = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkList>(element)
        return list
            ?: GroupBuyMerchantStoreLinkList()
    }

    suspend fun acceptStoreLink(linkId: String): GroupBuyMerchantStoreLinkAccepted {
        // Bodiless action POST. JSON null data gives an empty GroupBuyMerchantStoreLinkAccepted.
        val response = postJson("/store-links/$linkId/accept")
        val element = response.dataElement()
        val accepted = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkAccepted>(element)
        return accepted
            ?: GroupBuyMerchantStoreLinkAccepted()
    }

    suspend fun rejectStoreLink(linkId: String) {
        // Bodiless; the response is ignored.
        postJson("/store-links/$linkId/reject")
    }


  suspend fun revokeStoreLink(linkId: String) {
    // Bodiless; the response is ignored.
    postJson("/store-links/$linkId/revoke")
  }

  suspend fun switchStoreLink(linkId: String): GroupBuyMerchantStoreLinkSwitched {
    // Bodiless action POST; the returned data describes the switch.
    val response: ApiResponse = postJson("/store-links/$linkId/switch")
    val element = response.dataElement()
    // A JSON null payload falls back to an empty result.
    val switched = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkSwitched>(element)
    }
    return switched ?: GroupBuyMerchantStoreLinkSwitched()
  }

  suspend fun getProviderBinding(): GroupBuyMerchantProviderBindingOverview? {
    // JSON null data gives null, which callers can treat as "no binding data".
    val response: ApiResponse = getJson("/provider-binding")
    val element = response.dataElement()
    if (element is JsonNull) {
      return null
    }
    return response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderBindingOverview>(element)
  }

  suspend fun checkProviderInvite(code: String): GroupBuyMerchantProviderInviteCheck {
    // The code is trimmed before it is placed in the path, so " X1 " requests
    // ".../invites/X1/check".
    val response: ApiResponse = getJson("/provider-binding/invites/${code.trim()}/check")
    val element = response.dataElement()
    val check = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderInviteCheck>(element)
    }
    // JSON null data gives an empty GroupBuyMerchantProviderInviteCheck.
    return check ?: GroupBuyMerchantProviderInviteCheck()
  }

  suspend fun applyProviderBinding(
    code: String,
    remark: String = "",
  ) {
    postJson(
      "/provider-binding/apply",
      buildMap {
        // code is always sent trimmed. remark is added, trimmed, only when non-blank.
        put("code", code.trim())
        if (remark.isNotBlank()) {
          put("remark", remark.trim())
        }
      },
    )
  }

  suspend fun confirmProviderBinding(bindingId: String) {
    // Bodiless; the binding id is carried in the path.
    postJson("/provider-binding/$bindingId/confirm")
  }

  suspend fun rejectProviderBinding(
    bindingId: String,
    reason: String,
  ) {
    // reason is trimmed and always sent.
    postJson(
      "/provider-binding/$bindingId/reject",
      mapOf("reason" to reason.trim()),
    )
  }

  suspend fun requestProviderRelease(
    bindingId: String,
    reason: String,
  ) {
    // reason is trimmed and always sent. Same shape as rejectProviderBinding on a different path.
    postJson(
      "/provider-binding/$bindingId/request-release",
      mapOf("reason" to reason.trim()),
    )
  }

  suspend fun getProviderDraft(token: String): GroupBuyMerchantProviderDraftInfo? {
    // The token is trimmed before it goes into the path. JSON null data gives null.
    val response: ApiResponse = getJson("/provider-drafts/${token.trim()}")
    val element = response.dataElement()
    if (element is JsonNull) {
      return null
    }
    return response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftInfo>(element)
  }

  suspend fun sendProviderDraftCode(token: String): GroupBuyMerchantProviderDraftCodeResult {
    // Bodiless POST under the trimmed token's path. JSON null data gives an empty result.
    val response: ApiResponse = postJson("/provider-drafts/${token.trim()}/send-code")
    val element = response.dataElement()
    val result = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftCodeResult>(element)
    }
    return result ?: GroupBuyMerchantProviderDraftCodeResult()
  }

  suspend fun confirmProviderDraft(
    token: String,
    code: String,
  ): GroupBuyMerchantProviderDraftActionResult {
    // code is trimmed, and agree_agreement is fixed to true, so callers cannot send false through
    // this method.
    val response: ApiResponse = postJson(
      "/provider-drafts/${token.trim()}/confirm",
      mapOf(
        "code" to code.trim(),
        "agree_agreement" to true,
      ),
    )
    val element = response.dataElement()
    val result = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftActionResult>(element)
    }
    return result ?: GroupBuyMerchantProviderDraftActionResult()
  }

  suspend fun rejectProviderDraft(
    token: String,
    reason: String,
  ): GroupBuyMerchantProviderDraftActionResult {
    // reason is trimmed and always sent. JSON null data gives an empty action result, just as in
    // confirmProviderDraft.
    val response: ApiResponse = postJson(
      "/provider-drafts/${token.trim()}/reject",
      mapOf("reason" to reason.trim()),
    )
    val element = response.dataElement()
    val result = if (element is JsonNull) {
      null
    } else {
      response.jsonParser.decodeFromJsonElement<GroupBuyMerchantProviderDraftActionResult>(element)
    }
    return result ?: GroupBuyMerchantProviderDraftActionResult()
  }

  /**
   * Default request_id for verify. The result has the shape "app-<hex of a random Long>-<hex of a
   * random Int>". For example, 255 and 16 give "app-ff-10". nextInt(Int.MAX_VALUE) draws from 0 up
   * to Int.MAX_VALUE - 1, so the right-hand part is never negative.
   */
  fun newRequestId(): String {
    val left = Random.nextLong().toString(16)
    val right = Random.nextInt(Int.MAX_VALUE).toString(16)
    return "app-$left-$right"
  }
}
