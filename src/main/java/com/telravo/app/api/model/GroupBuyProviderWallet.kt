package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 服务商佣金钱包（分）。 */
@Serializable
data class GroupBuyProviderWallet(
    @SerialName("available_cents") val availableCents: Long = 0,
    @SerialName("pending_cents") val pendingCents: Long = 0,
    @SerialName("frozen_cents") val frozenCents: Long = 0,
    @SerialName("total_income_cents") val totalIncomeCents: Long = 0,
    @SerialName("total_withdraw_cents") val totalWithdrawCents: Long = 0,
)
