/*
 * Wraps the wallet backend endpoints as suspend functions. Most of them build a query map or body
 * map, call ToolsRequest under the /wallet path, and decode the response's data element into a
 * model with the response's own jsonParser. A failed response or a JSON null data element becomes
 * null, an empty list or false, depending on the method. Decode errors reach the caller, except in
 * getStats and getWithdrawList, which catch them. The only shared state is the last non-null
 * wallet info: fetchInfo writes it, getInfo and peekCachedInfo read it, and clearCachedInfo resets
 * it.
 */
package com.telravo.app.api

import com.telravo.app.api.model.BalanceRechargePackage
import com.telravo.app.api.model.BalanceRechargePackageListResponse
import com.telravo.app.api.model.BalanceRechargeResponse
import com.telravo.app.api.model.CoinPackageItem
import com.telravo.app.api.model.CoinPackageListResponse
import com.telravo.app.api.model.ExchangeResponse
import com.telravo.app.api.model.PaymentAccountBindResponse
import com.telravo.app.api.model.PaymentAccountItem
import com.telravo.app.api.model.PaymentAccountListResponse
import com.telravo.app.api.model.RechargeOrderItem
import com.telravo.app.api.model.RechargeOrderListData
import com.telravo.app.api.model.RechargeOrdersSummary
import com.telravo.app.api.model.RechargeOrdersSummaryResult
import com.telravo.app.api.model.RechargeResponse
import com.telravo.app.api.model.RewardDoResponse
import com.telravo.app.api.model.RewardRecordListData
import com.telravo.app.api.model.RewardSettingData
import com.telravo.app.api.model.TransactionRecordDetail
import com.telravo.app.api.model.TransactionRecordListData
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.api.model.WalletStats
import com.telravo.app.api.model.WithdrawRecord
import com.telravo.app.api.model.WithdrawRecordListData
import com.telravo.app.api.model.WithdrawResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

object WalletApi {

    /**
     * Every request path is built from this prefix, so changing it moves all of these endpoints
     * together.
     */
    private const val PREFIX = "/wallet"

    @Volatile
    private var cachedInfo: WalletInfo? = null

    // Only prints in debug builds
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) {
            println("\uD83D\uDFE2 [WalletApi] $msg")
        }
    }

    /**
     * Makes no network call. Returns null before the first successful fetch and after
     * clearCachedInfo.
     */
    fun peekCachedInfo(): WalletInfo? = cachedInfo

    fun clearCachedInfo() {
        // After this, getInfo can only return fresh data or a default WalletInfo() until a fetch
        // succeeds again.
        cachedInfo = null
    }

    /**
     * Returns null when the request fails or data is JSON null. A decode exception propagates to
     * the caller.
     */
    suspend fun fetchInfo(showError: Boolean = true): WalletInfo? {
        val resp = ToolsRequest.get("$PREFIX/info", showError = showError)
        val info = if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<WalletInfo>(data)
        } else null
        // A null result leaves the earlier cached value in place, so one failed fetch doesn't wipe
        // what peekCachedInfo returns.
        if (info != null) cachedInfo = info
        return info
    }

    suspend fun getInfo(showError: Boolean = true): WalletInfo {
        // Falls back in three steps: fresh info if the fetch succeeded, else the cached value,
        // else an all-default WalletInfo(). For example, if a fetch succeeds once and a later one
        // fails, the second call returns the first result. This method never returns null.
        return fetchInfo(showError) ?: cachedInfo ?: WalletInfo()
    }

    /**
     * 个人统计；日期为空或空白时不传该参数
     */
    suspend fun getStats(
        startDate: String? = null,
        endDate: String? = null,
        showError: Boolean = true
    ): WalletStats? {
        // Does not check isSuccess. Any exception other than cancellation, including a decode
        // failure on an error body, turns into null instead of propagating.
        return try {
            val params = buildMap<String, String> {
                // A blank value such as "  " is left out, just as null is, so the server sees no
                // start_date at all rather than an empty one.
                startDate?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
                endDate?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
            }
            val resp = ToolsRequest.get("$PREFIX/stats", params, showError = showError)
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<WalletStats>(data)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The server wraps the packages in a list object. This method unwraps it and turns both
     * failure and a null data element into an empty list, so callers can't tell "no packages" from
     * "request failed".
     */
    suspend fun getCoinPackages(showError: Boolean = true): List<CoinPackageItem> {
        val resp = ToolsRequest.get("$PREFIX/coinPackages", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            val parsed = if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<CoinPackageListResponse>(data)
            parsed?.list ?: emptyList()
        } else emptyList()
    }

    suspend fun recharge(
        packageId: Int,
        payMethod: String = "app",
        showError: Boolean = true
    ): RechargeResponse? {
        // packageId and payMethod go out as-is. payMethod defaults to "app".
        val body = mapOf("config_id" to packageId, "pay_method" to payMethod)
        // The body keys are config_id and pay_method, so the Int packageId is sent under the name
        // config_id.
        val resp = ToolsRequest.post("$PREFIX/recharge/orders", body, showError = showError)
        if (resp.isSuccess) {
            // When the server message is blank, a fixed fallback text is printed instead.
            // showToast only prints in debug builds, so this has no effect on release behaviour.
            val msg = resp.msg.ifBlank { "下单成功" }
            showToast(msg)
            val data = resp.dataElement()
            return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RechargeResponse>(data)
        } else {
            return null
        }
    }

    /**
     * Decodes a recharge-order response that was obtained elsewhere, with the same null rules as
     * recharge but with no request and no message printed.
     */
    internal fun parseRechargeOrder(resp: ApiResponse): RechargeResponse? {
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RechargeResponse>(data)
        } else null
    }

    // ── 余额充值 ─────────────────────────────────────────

    suspend fun getBalanceRechargePackages(showError: Boolean = true): List<BalanceRechargePackage> {
        // Same list unwrapping as getCoinPackages, for the balance top-up packages.
        val resp = ToolsRequest.get("$PREFIX/balance_recharge/packages", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            val parsed = if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<BalanceRechargePackageListResponse>(data)
            parsed?.list ?: emptyList()
        } else emptyList()
    }

    suspend fun balanceRecharge(
        configId: Long? = null,
        amountCents: Long? = null,
        payMethod: String = "alipay_app",
        showError: Boolean = true
    ): BalanceRechargeResponse? {
        // pay_method is always sent. It defaults to "alipay_app" here, not "app" as in recharge.
        val body = mutableMapOf<String, Any>("pay_method" to payMethod)
        // A positive configId wins and the amount is then ignored. For example, configId = 0 with
        // amountCents = 500 sends custom_amount_cents = 500. If neither is positive, only
        // pay_method goes out.
        if (configId != null && configId > 0) body["config_id"] = configId
        else if (amountCents != null && amountCents > 0) body["custom_amount_cents"] = amountCents

        val resp = ToolsRequest.post("$PREFIX/balance_recharge/orders", body, showError = showError)
        return if (resp.isSuccess) {
            showToast(resp.msg.ifBlank { "下单成功" })
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<BalanceRechargeResponse>(data)
        } else null
    }

    // ── 苹果内购（IAP）支付 ──────────────────────────────────────────────

    suspend fun appStorePurchase(
        productId: String,
        receipt: String,
        configId: Int,
        showError: Boolean = true
    ): Boolean {
        // The receipt string is posted as given, together with the product and config ids.
        val body = mapOf("config_id" to configId, "product_id" to productId, "receipt" to receipt)
        val resp = ToolsRequest.post("$PREFIX/recharge/app-store", body, showError = showError)
        // Only the success flag matters to the caller. Any data in the response is ignored.
        if (resp.isSuccess) {
            val msg = resp.msg.ifBlank { "充值成功" }
            showToast(msg)
            return true
        }
        return false
    }

    suspend fun getRechargeOrders(
        page: Int = 1,
        pageSize: Int = 15,
        startDate: String? = null,
        endDate: String? = null,
        status: String? = null,
        showError: Boolean = true
    ): RechargeOrderListData? {
        // page and page_size are always sent, so defaults of 1 and 15 apply when the caller passes
        // nothing.
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        // Each filter is added only when it is non-blank, so an empty string from a form field
        // behaves like null.
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        if (!status.isNullOrBlank()) params["status"] = status

        val resp = ToolsRequest.get(
            "$PREFIX/recharge/orders",
            param = params,
            showError = showError
        )
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RechargeOrderListData>(data)
        } else null
    }

    /** 充值订单统计：区间内 [statuses] 状态订单的合计；失败时 data 为 null */
    suspend fun getRechargeOrdersSummary(
        startDate: String?,
        endDate: String?,
        statuses: List<String>,
        showError: Boolean = false
    ): RechargeOrdersSummaryResult {
        val params = mutableMapOf<String, String>()
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        // Several statuses go out as one comma-joined value. For example, ["x", "y"] is sent as
        // status=x,y, and an empty list sends no status at all.
        if (statuses.isNotEmpty()) params["status"] = statuses.joinToString(",")
        val resp = ToolsRequest.get("$PREFIX/recharge/orders/summary", param = params, showError = showError)
        // dataElement is read before success is checked. A failed or null response then yields a
        // result holding null instead of throwing, and errors stay silent by default because
        // showError defaults to false here.
        val data = resp.dataElement()
        return RechargeOrdersSummaryResult(
            if (!resp.isSuccess || data is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<RechargeOrdersSummary>(data)
        )
    }

    suspend fun getRechargeOrderDetail(
        orderNo: String,
        showError: Boolean = true
    ): RechargeOrderItem? {
        // orderNo is put straight into the path segment without encoding.
        val resp = ToolsRequest.get("$PREFIX/recharge/orders/$orderNo", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RechargeOrderItem>(data)
        } else null
    }

    suspend fun exchange(
        coins: Int,
        payPwd: String? = null,
        showError: Boolean = true
    ): ExchangeResponse? {
        val body = mutableMapOf<String, Any>("coins" to coins)
        // The pay password is added only when it is non-blank, so an empty one is omitted rather
        // than sent empty.
        if (!payPwd.isNullOrBlank()) body["payPwd"] = payPwd
        val resp = ToolsRequest.post("$PREFIX/exchange", body, showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<ExchangeResponse>(data)
        } else null
    }

    suspend fun getRecords(
        actionTypes: List<Int>? = null,
        startTime: String? = null,
        endTime: String? = null,
        relatedUserId: Long? = null,
        page: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = true
    ): TransactionRecordListData? {
        // Defaults to page 1 with 20 rows, which is a different page size from getRechargeOrders.
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        // Action types are joined with commas, so [1, 3] becomes action_type=1,3. An empty list is
        // treated like null.
        actionTypes?.takeIf { it.isNotEmpty() }?.let {
            params["action_type"] = it.joinToString(",")
        }
        // Start and end times are only null-checked, so an empty string is still sent, unlike the
        // date filters elsewhere, which drop blanks.
        startTime?.let { params["start_time"] = it }
        endTime?.let { params["end_time"] = it }
        relatedUserId?.let { params["related_user_id"] = it.toString() }

        val resp = ToolsRequest.get("$PREFIX/records", param = params, showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<TransactionRecordListData>(data)
        } else null
    }

    suspend fun getRecordDetail(
        id: Long,
        showError: Boolean = true
    ): TransactionRecordDetail? {
        // The numeric id is placed in the path to fetch one transaction record.
        val resp = ToolsRequest.get("$PREFIX/records/$id", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<TransactionRecordDetail>(data)
        } else null
    }

    suspend fun withdraw(
        amount: Long,
        accountType: String,
        accountNo: String,
        realName: String,
        remark: String = "",
        payPwd: String? = null,
        showError: Boolean = true
    ): WithdrawResponse? {
        // remark is always included, even when it is the empty default. payPwd is added below only
        // when it is non-blank.
        val body = mutableMapOf<String, Any>(
            "amount"         to amount,
            "account_type"   to accountType,
            "account_no"     to accountNo,
            "real_name"      to realName,
            "remark"         to remark
        )
        if (!payPwd.isNullOrBlank()) body["payPwd"] = payPwd
        val resp = ToolsRequest.post("$PREFIX/withdraw", body, showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<WithdrawResponse>(data)
        } else null
    }

    /**
     * Uses the same endpoint as getWithdrawList but sends paging and filters and decodes a paged
     * wrapper.
     */
    suspend fun getWithdrawListPaginated(
        page: Int = 1,
        pageSize: Int = 20,
        status: Int? = null,
        startDate: String? = null,
        endDate: String? = null,
        showError: Boolean = true
    ): WithdrawRecordListData? {
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        // Only null is skipped, so status = 0 is still sent as "0".
        if (status != null) params["status"] = status.toString()
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val resp = ToolsRequest.get(
            "$PREFIX/withdraw/list",
            param = params,
            showError = showError
        )
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<WithdrawRecordListData>(data)
        } else null
    }

    suspend fun getWithdrawList(showError: Boolean = true): List<WithdrawRecord> {
        val resp = ToolsRequest.get("$PREFIX/withdraw/list", showError = showError)
        // Reads the top-level object directly rather than dataElement, and accepts the array under
        // either "data" or "rows". Anything else returns an empty list without checking isSuccess.
        val jsonArray = when {
            resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray -> resp.jsonObj["data"]!!.jsonArray
            resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray -> resp.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        // One record that fails to decode makes the whole list empty rather than dropping only
        // that record.
        return try {
            jsonArray.map { resp.jsonParser.decodeFromJsonElement(WithdrawRecord.serializer(), it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 绑定收款账户
     * @param type 账户类型
     * @param realName 姓名
     * @param accountNo 账号/卡号
     * @param bankName 开户行名称（仅 bank_card 时提交）
     * @param bankCode 银行代码（仅 bank_card 时提交）
     * @param branchName 支行名称（仅 bank_card 时提交）
     * @param showError 是否显示错误提示
     * @return 新绑定的账户信息
     */
    suspend fun bindPaymentAccount(
        type: String,
        realName: String,
        accountNo: String,
        bankName: String = "",
        bankCode: String = "",
        branchName: String = "",
        showError: Boolean = true
    ): PaymentAccountBindResponse? {
        val body = mutableMapOf<String, Any>(
            "type"       to type,
            "real_name"  to realName,
            "account_no" to accountNo
        )
        // The match is exact and case-sensitive. Any other type, even with bank details passed in,
        // sends only type, real_name and account_no.
        if (type == "bank_card") {
            body["bank_name"] = bankName
            body["bank_code"] = bankCode
            body["branch_name"] = branchName
        }
        val resp = ToolsRequest.post("$PREFIX/payment/bind", body, showError = showError)
        if (resp.isSuccess) {
            showToast(resp.msg.ifBlank { "绑定成功" })
            val data = resp.dataElement()
            return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<PaymentAccountBindResponse>(data)
        }
        return null
    }

    /**
     * 获取收款账户列表
     * @param showError 是否显示错误提示
     * @return 收款账户列表
     */
    suspend fun getPaymentAccounts(showError: Boolean = true): List<PaymentAccountItem> {
        // Same list unwrapping as the package lists. A failure gives an empty list.
        val resp = ToolsRequest.get("$PREFIX/payment/list", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            val parsed = if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<PaymentAccountListResponse>(data)
            parsed?.list ?: emptyList()
        } else emptyList()
    }

    /**
     * 解绑收款账户
     * @param id 账户 ID
     * @param showError 是否显示错误提示
     * @return true=解绑成功
     */
    suspend fun unbindPaymentAccount(
        id: Long,
        showError: Boolean = true
    ): Boolean {
        // Uses HTTP DELETE with the account id in the path. Success is reported only as a Boolean.
        val resp = ToolsRequest.delete("$PREFIX/payment/$id", showError = showError)
        if (resp.isSuccess) {
            showToast(resp.msg.ifBlank { "解绑成功" })
            return true
        }
        return false
    }

    /**
     * 设置群打赏收款方 + 门槛
     */
    suspend fun setRewardSetting(
        groupId: Long,
        receiverUserNo: String,
        minRewardAmount: Long,
        showError: Boolean = true
    ): RewardSettingData? {
        // The group id, receiver user number and minimum amount are posted together, so all three
        // are set in one call.
        val body = mapOf<String, Any>(
            "group_id"          to groupId,
            "receiver_user_no"  to receiverUserNo,
            "min_reward_amount" to minRewardAmount
        )
        val resp = ToolsRequest.post("$PREFIX/reward/setting", body, showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RewardSettingData>(data)
        } else null
    }

    /**
     * 获取群打赏收款方 + 门槛
     */
    suspend fun getRewardSetting(
        groupId: String,
        showError: Boolean = true
    ): RewardSettingData? {
        // Here the group id is a String and goes through the query-parameter slot of a GET,
        // whereas setRewardSetting takes a Long in a POST body.
        val body = mapOf<String, String>("group_id" to groupId)
        val resp = ToolsRequest.get("$PREFIX/reward/setting", body, showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RewardSettingData>(data)
        } else null
    }

    /**
     * 群打赏记录
     * @param recordId 记录ID（可选，精准查询）
     */
    suspend fun getRewardRecords(
        groupId: String,
        recordId: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = true
    ): RewardRecordListData? {
        // group_id, page and page_size are always present. The other filters are added only when
        // given.
        val params = mutableMapOf<String, String>(
            "group_id"  to groupId,
            "page"      to page.toString(),
            "page_size" to pageSize.toString()
        )
        // A non-blank recordId is sent under the key "id" for an exact lookup.
        recordId?.takeIf { it.isNotBlank() }?.let { params["id"] = it }
        startTime?.let { params["start_time"] = it }
        endTime?.let { params["end_time"] = it }
        val resp = ToolsRequest.get("$PREFIX/reward/records", param = params, showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RewardRecordListData>(data)
        } else null
    }

    /**
     * 群打赏
     */
    suspend fun doReward(
        groupId: Long,
        amount: Long? = null,
        remark: String = "群打赏",
        payPwd: String = "",
        showError: Boolean = true
    ): RewardDoResponse? {
        // payPwd is always in the body, even when it is the empty default, unlike exchange and
        // withdraw, which omit a blank password.
        val body = mutableMapOf<String, Any>("group_id" to groupId, "remark" to remark, "payPwd" to payPwd)
        // Without an amount, the body carries no amount key at all.
        if (amount != null) body["amount"] = amount
        val resp = ToolsRequest.post("$PREFIX/reward/do", body, showError = showError)
        if (resp.isSuccess) {
            val msg = resp.msg.ifBlank { "打赏成功" }
            showToast(msg)
            val data = resp.dataElement()
            return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<RewardDoResponse>(data)
        } else {
            return null
        }
    }

    suspend fun getGroupMemberPlatformCoins(groupId: String): List<MemberPlatformCoin> {
        // Errors are never shown for this call, and a failed or null response becomes an empty
        // member list.
        val resp = ToolsRequest.get("$PREFIX/group/$groupId/member_coins", showError = false)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            val parsed = if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupMemberPlatformCoinsResponse>(data)
            parsed?.members ?: emptyList()
        } else {
            emptyList()
        }
    }

}
