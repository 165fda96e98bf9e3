package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家钱包概览（分）；has_debt 为真时不可提现 */
@Serializable
data class MerchantWalletOverview(
    @SerialName("balance_cents") val balanceCents: Long = 0,
    @SerialName("frozen_balance_cents") val frozenBalanceCents: Long = 0,
    @SerialName("pending_settle_cents") val pendingSettleCents: Long = 0,
    @SerialName("withdrawable_cents") val withdrawableCents: Long = 0,
    @SerialName("total_settled_cents") val totalSettledCents: Long = 0,
    @SerialName("total_withdrawn_cents") val totalWithdrawnCents: Long = 0,
    @SerialName("total_commission_cents") val totalCommissionCents: Long = 0,
    @SerialName("has_debt") val hasDebt: Boolean = false,
    @SerialName("settlement_days") val settlementDays: Int = 0,
    @SerialName("withdraw_min_yuan") val withdrawMinYuan: Int = 0,
)
