package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家端 · 钱包信息 */
@Serializable
data class GroupBuyMerchantWalletInfo(
    val wallet: GroupBuyMerchantWallet? = null,
    @SerialName("settlement_account") val settlementAccount: GroupBuyMerchantSettlementAccount? = null,
    @SerialName("withdraw_min_cents") val withdrawMinCents: Long = 0,
    @SerialName("withdraw_max_cents") val withdrawMaxCents: Long = 0,
    @SerialName("withdraw_daily_limit") val withdrawDailyLimit: Int = 0,
    @SerialName("withdraw_fee_bp") val withdrawFeeBp: Int = 0,
)
