/*
 * Describes a provider's wallet along with its settlement and withdrawal limits, decoded with
 * kotlinx.serialization; every field has a default, so a JSON object missing any key still
 * decodes.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map through SerialName. When a limit is missing it defaults to zero, the
 * same as a real zero.
 */
@Serializable
data class GroupBuyProviderWalletInfo(
    val wallet: GroupBuyProviderWallet? = null,
    @SerialName("debt_flag") val debtFlag: Int = 0,
    @SerialName("min_settle_cents") val minSettleCents: Long = 0,
    @SerialName("settlement_account") val settlementAccount: GroupBuyProviderSettlementAccount? = null,
    @SerialName("withdraw_min_cents") val withdrawMinCents: Long = 0,
    @SerialName("withdraw_max_cents") val withdrawMaxCents: Long = 0,
    @SerialName("withdraw_daily_limit") val withdrawDailyLimit: Int = 0,
    @SerialName("withdraw_fee_bp") val withdrawFeeBp: Int = 0,
)
