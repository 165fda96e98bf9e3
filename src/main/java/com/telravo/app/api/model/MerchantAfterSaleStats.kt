/*
 * Holds merchant after-sale totals by outcome and the total refunded amount, in integer cents,
 * decoded from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero, so a missing key decodes as 0 instead of failing.
 */
@Serializable
data class MerchantAfterSaleStats(
    @SerialName("pending_count") val pendingCount: Long = 0,
    @SerialName("refunded_count") val refundedCount: Long = 0,
    @SerialName("rejected_count") val rejectedCount: Long = 0,
    @SerialName("refunded_amount_cents") val refundedAmountCents: Long = 0
)
