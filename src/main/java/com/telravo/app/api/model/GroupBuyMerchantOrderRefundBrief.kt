/*
 * Describes a short refund summary that kotlinx.serialization decodes from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes to an empty string or zero instead of
 * failing; the amount is a Long count of cents.
 */
@Serializable
data class GroupBuyMerchantOrderRefundBrief(
    @SerialName("refund_id") val refundId: String = "",
    @SerialName("refund_no") val refundNo: String = "",
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0L,
    val status: Int = 0,
    @SerialName("audit_type") val auditType: Int = 0,
    @SerialName("reason_code") val reasonCode: String = "",
    @SerialName("reason_text") val reasonText: String = "",
    @SerialName("create_time") val createTime: String = "",
)
