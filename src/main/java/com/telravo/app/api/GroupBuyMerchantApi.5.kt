package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantOrderDetail
import com.telravo.app.api.model.GroupBuyMerchantOrderList
import com.telravo.app.api.model.GroupBuyMerchantVerifyResult
import com.telravo.app.api.model.GroupBuyMerchantVoucherPreview
import com.telravo.app.api.model.GroupBuyMerchantWithdrawDetail
import com.telravo.app.api.model.GroupBuyMerchantWithdrawList
import com.telravo.app.core.util.DeviceInfo
import kotlinx.serialization.json.JsonNull

object GroupBuyMerchantApi {

    // ── 提现管理 ─────────────────────────────────────────────────────────────

    suspend fun listWithdraws(
        status: Int? = null, startDate: String? = null, endDate: String? = null,
        page: Int = 1, pageSize: Int = 15,
    ): GroupBuyMerchantWithdrawList {
        // page and page_size are always sent, defaulting to 1 and 15.
        val p = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        // status is sent whenever non-null, including 0; blank strings are dropped like nulls.
        status?.let { p["status"] = "$it" }
        startDate?.takeIf { it.isNotBlank() }?.let { p["start_date"] = it }
        endDate?.takeIf { it.isNotBlank() }?.let { p["end_date"] = it }
        val raw = getJson("/withdraws", p)
        val el = raw.dataElement()
        // A JSON null data payload gives an empty list here rather than null, while the
        // single-item getters return null.
        if (el is JsonNull) return GroupBuyMerchantWithdrawList()
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantWithdrawList.serializer(), el)
    }

    suspend fun getWithdraw(withdrawId: String): GroupBuyMerchantWithdrawDetail? {
        // withdrawId goes into the path as given, with no encoding.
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

    suspend fun getOrder(orderId: String): GroupBuyMerchantOrderDetail? {
        val raw = getJson("/orders/$orderId")
        val el = raw.dataElement()
        if (el is JsonNull) return null
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantOrderDetail.serializer(), el)
    }

    // ── 券核销 ───────────────────────────────────────────────────────────────

    /** 按 `code` 或 `qr_token` 查询券（/verify/query） */
    suspend fun queryVoucher(code: String? = null, qrToken: String? = null): GroupBuyMerchantVoucherPreview? {
        // If both code and qrToken are null or blank, the query goes out with no parameters.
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
        verifyUses: Int = 1, requestId: String = newRequestId(), deviceId: String = DeviceInfo.getDeviceId(),
    ): GroupBuyMerchantVerifyResult? {
        // voucher_code and qr_token are sent only when non-blank, so both may be absent. store_id,
        // verify_uses, request_id and device_id are always sent, with store_id "0" when no store
        // is given.
        val data = buildMap<String, Any> {
            if (voucherCode.isNotBlank()) put("voucher_code", voucherCode)
            if (qrToken.isNotBlank()) put("qr_token", qrToken)
            put("store_id", storeId)
            put("verify_uses", verifyUses)
            put("request_id", requestId)
            put("device_id", deviceId)
        }
        val raw = postJson("/verify", data)
        val el = raw.dataElement()
        if (el is JsonNull) return null
        return raw.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyResult.serializer(), el)
    }
}
