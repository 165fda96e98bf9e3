/*
 * Decodes a created-refund reply from JSON, mapping snake_case keys to properties; absent keys
 * decode to empty strings or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyRefundCreated(
    @SerialName("refund_id") val refundId: String = "",
    @SerialName("refund_no") val refundNo: String = "",
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0,
    val status: Int = 0,
    @SerialName("audit_type") val auditType: Int = 0,
)
