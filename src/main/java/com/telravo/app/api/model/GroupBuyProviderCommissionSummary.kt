/*
 * Holds a provider's commission totals, decoded from JSON, split into per-state cent amounts plus
 * a record count.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero, so absent keys decode without error.
 */
@Serializable
data class GroupBuyProviderCommissionSummary(
    @SerialName("pending_cents") val pendingCents: Long = 0L,
    @SerialName("settled_cents") val settledCents: Long = 0L,
    @SerialName("cancelled_cents") val cancelledCents: Long = 0L,
    @SerialName("reversed_cents") val reversedCents: Long = 0L,
    @SerialName("frozen_cents") val frozenCents: Long = 0L,
    @SerialName("total_count") val totalCount: Long = 0L,
)
