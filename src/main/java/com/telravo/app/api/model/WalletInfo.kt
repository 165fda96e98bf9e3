package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 钱包信息
 * 金额字段用 String 接收
 */
@Serializable
data class WalletInfo(
    @SerialName("wallet_amount") val walletAmount: String = "0.00",
    @SerialName("platform_balance") val platformBalance: String = "0.00",
    @SerialName("coin_balance") val coinBalance: Int = 0,
    @SerialName("gift_income") val giftIncome: String = "0.00",
    @SerialName("wallet_income") val walletIncome: String = "0.00",
)
