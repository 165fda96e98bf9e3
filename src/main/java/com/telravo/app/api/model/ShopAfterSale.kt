/*
 * Holds one after-sale request for a shop order, decoded by kotlinx.serialization. Snake_case JSON
 * keys map to properties, and defaults let absent keys still decode. Two computed properties turn
 * the raw type, status and return stage into a display label.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopAfterSale(
    val id: Long = 0,
    @SerialName("sub_order_id") val subOrderId: Long = 0,
    @SerialName("order_id") val orderId: Long = 0,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("sub_order_no") val subOrderNo: String = "",
    @SerialName("merchant_id") val merchantId: Long = 0,
    val reason: String = "",
    val description: String = "",
    val images: List<String> = emptyList(),
    @SerialName("amount_cents") val amountCents: Long = 0,
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("refund_channel") val refundChannel: String = "",
    @SerialName("refund_at") val refundAt: String? = null,
    @SerialName("refund_error") val refundError: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("update_time") val updateTime: String = "",
    @SerialName("can_cancel") val canCancel: Boolean = false,
    val type: String = "refund_only",
    @SerialName("type_text") val typeText: String = "仅退款",
    @SerialName("return_express_company") val returnExpressCompany: String = "",
    @SerialName("return_express_no") val returnExpressNo: String = "",
    @SerialName("return_shipped_at") val returnShippedAt: String? = null,
    @SerialName("return_received_at") val returnReceivedAt: String? = null,
    @SerialName("return_stage") val returnStage: String = "",
    @SerialName("can_submit_return") val canSubmitReturn: Boolean = false,
    @SerialName("return_contact_name") val returnContactName: String = "",
    @SerialName("return_contact_phone") val returnContactPhone: String = "",
    @SerialName("return_address") val returnAddress: String = "",
    val items: List<ShopOrderItem> = emptyList(),
    @SerialName("sub_order") val subOrder: ShopAfterSaleSub? = null,
) {
    // True only when type is exactly "return_refund"; the default "refund_only" makes it false, so
    // statusText skips the return-stage branch.
    val isReturnRefund: Boolean get() = type == "return_refund"
    // Getter without a backing field, so kotlinx.serialization neither reads nor writes it; it is
    // recomputed on each access.
    val statusText: String
        get() = when {
            // Checked before the plain status cases, so an approved return is labeled by
            // returnStage; for example, "approved" with stage "received" gives the received label,
            // and an empty or unknown stage gives the generic approved-return label.
            isReturnRefund && status == "approved" -> when (returnStage) {
                "waiting_ship" -> "待寄回"
                "waiting_receive" -> "待商家收货"
                "received" -> "商家已收货"
                else -> "商家已同意退货"
            }
            // Remaining statuses map one-to-one; any other status, including the empty default, is
            // returned unchanged.
            status == "applied" -> "待商家处理"
            // Reached only for approved requests that are not return_refund.
            status == "approved" -> "商家已同意"
            status == "rejected" -> "已拒绝"
            status == "refunding" -> "退款中"
            status == "refunded" -> "已退款"
            else -> status
        }
}
