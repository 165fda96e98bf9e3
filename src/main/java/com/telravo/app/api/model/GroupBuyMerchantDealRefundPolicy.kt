/*
 * Holds a deal's refund settings as JSON-serializable flags plus a numeric audit mode, mapping
 * snake_case keys onto Kotlin properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to these default values.
 */
@Serializable
data class GroupBuyMerchantDealRefundPolicy(
    @SerialName("unused_refundable") val unusedRefundable: Boolean = true,
    @SerialName("expire_auto_refund") val expireAutoRefund: Boolean = true,
    @SerialName("partial_refund_enabled") val partialRefundEnabled: Boolean = false,
    @SerialName("refund_audit_mode") val refundAuditMode: Int = 1
)
