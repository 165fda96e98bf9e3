/*
 * Carries wallet recharge and withdrawal totals read from snake_case JSON keys; absent keys decode
 * as 0.0.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WalletStats(
    @SerialName("recharge_total_yuan") val rechargeTotalYuan: Double = 0.0,
    @SerialName("withdraw_total_yuan") val withdrawTotalYuan: Double = 0.0
)
