/*
 * Holds settlement totals in cents, split into pending, settled and rolled-back amounts.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case JSON keys map onto these fields, and any key that is missing decodes as zero.
 */
@Serializable
data class MerchantSettlementSummary(
    @SerialName("pending_amount_cents") val pendingAmountCents: Long = 0L,
    @SerialName("settled_amount_cents") val settledAmountCents: Long = 0L,
    @SerialName("rolled_back_amount_cents") val rolledBackAmountCents: Long = 0L,
)
