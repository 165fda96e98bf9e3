package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 团购退款记录（商家端）
 *
 * JSON 字段为 snake_case，通过 @SerialName 映射到 Kotlin camelCase 属性。
 */
@Serializable
data class GroupBuyMerchantRefund(
    val id: String = "",
    @SerialName("refund_no") val refundNo: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("refund_type") val refundType: Int = 0,
    @SerialName("voucher_ids") val voucherIds: List<String> = emptyList(),
    @SerialName("voucher_count") val voucherCount: Int = 0,
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0L,
    @SerialName("reason_code") val reasonCode: String = "",
    @SerialName("reason_text") val reasonText: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("audit_type") val auditType: Int = 0,
    @SerialName("audit_by") val auditBy: String = "",
    @SerialName("audit_time") val auditTime: String? = null,
    val channel: String = "",
    @SerialName("channel_status") val channelStatus: String = "",
    @SerialName("retry_count") val retryCount: Int = 0,
    @SerialName("success_time") val successTime: String? = null,
    @SerialName("fail_reason") val failReason: String = "",
    @SerialName("create_time") val createTime: String? = null,
    @SerialName("store_id") val storeId: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("order_status") val orderStatus: Int = 0,
    @SerialName("order_pay_type") val orderPayType: String = "",
    @SerialName("order_pay_amount_cents") val orderPayAmountCents: Long = 0L,
)
