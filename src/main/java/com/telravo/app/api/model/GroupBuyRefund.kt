/*
 * Models a group-buy refund record decoded with kotlinx.serialization. Every field has a default,
 * so a missing key becomes an empty string, zero or an empty list. The two computed properties
 * merge pairs of fields sent under different keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyRefund(
    @SerialName("refund_id") val backendRefundId: String = "",
    @SerialName("id") val legacyRefundId: String = "",
    @SerialName("refund_no") val refundNo: String = "",
    @SerialName("order_id") val orderId: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0,
    @SerialName("audit_type") val auditType: Int = 0,
    @SerialName("reason_code") val reasonCode: String = "",
    @SerialName("reason_text") val reasonText: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("success_time") val backendSuccessTime: String = "",
    @SerialName("finish_time") val legacyFinishTime: String = "",
    @SerialName("deal_title") val dealTitle: String = "",
    @SerialName("deal_cover") val dealCover: String = "",
    val vouchers: List<GroupBuyVoucher> = emptyList(),
) {
    /**
     * Prefers refund_id and falls back to id when it is blank or whitespace, so refund_id "" with
     * id "R9" gives "R9".
     */
    val id: String
        get() = backendRefundId.ifBlank { legacyRefundId }

    /**
     * The precedence is the reverse of id: finish_time wins, and success_time is used only when
     * finish_time is blank.
     */
    val finishTime: String
        get() = legacyFinishTime.ifBlank { backendSuccessTime }
}
