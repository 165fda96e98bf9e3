package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 售后单，字段一律带默认值。
 */
@Serializable
data class MerchantAfterSale(
    val id: Long = 0,
    @SerialName("sub_order_id") val subOrderId: Long = 0,
    @SerialName("order_id") val orderId: Long = 0,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("sub_order_no") val subOrderNo: String = "",
    val reason: String = "",
    val description: String = "",
    val images: List<String> = emptyList(),
    /** 金额，单位：分 */
    @SerialName("amount_cents") val amountCents: Long = 0,
    val type: String = "refund_only",
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("refund_channel") val refundChannel: String = "",
    @SerialName("channel_refund_no") val channelRefundNo: String = "",
    @SerialName("refund_error") val refundError: String = "",
    @SerialName("refund_at") val refundAt: String? = null,
    @SerialName("admin_remark") val adminRemark: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("update_time") val updateTime: String = "",
    // 退货相关信息
    @SerialName("return_address") val returnAddress: String = "",
    @SerialName("return_contact_name") val returnContactName: String = "",
    @SerialName("return_contact_phone") val returnContactPhone: String = "",
    @SerialName("return_express_company") val returnExpressCompany: String = "",
    @SerialName("return_express_no") val returnExpressNo: String = "",
    @SerialName("return_shipped_at") val returnShippedAt: String? = null,
    @SerialName("return_received_at") val returnReceivedAt: String? = null,
    @SerialName("can_confirm_return") val canConfirmReturn: Boolean = false,
    val items: List<MerchantAfterSaleItem>? = null,
    @SerialName("sub_order") val subOrder: MerchantAfterSaleSubOrder? = null
) {
    /** 状态为 applied 时可处理 */
    val actionable: Boolean get() = status == "applied"
    /** 是否为退货退款类型 */
    val isReturnRefund: Boolean get() = type == "return_refund"
}
