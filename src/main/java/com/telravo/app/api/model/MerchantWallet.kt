/*
 * Carries a merchant's wallet figures as whole cents in Long values, mapped from snake_case JSON
 * keys through kotlinx.serialization.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0, so a key missing from the JSON decodes as zero instead of failing.
 */
@Serializable
data class MerchantWallet(
    @SerialName("balance_cents") val balanceCents: Long = 0,
    @SerialName("frozen_balance_cents") val frozenBalanceCents: Long = 0,
    @SerialName("total_settled_cents") val totalSettledCents: Long = 0,
    @SerialName("total_withdrawn_cents") val totalWithdrawnCents: Long = 0,
    @SerialName("total_commission_cents") val totalCommissionCents: Long = 0
)
