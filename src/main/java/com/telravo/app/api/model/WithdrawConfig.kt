/*
 * Holds withdrawal fee and min/max amount settings decoded from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as 0 through the defaults instead of failing.
 */
@Serializable
data class WithdrawConfig(
    @SerialName("fee_rate") val feeRate: Int = 0,
    @SerialName("service_fee") val serviceFee: Int = 0,
    @SerialName("min_amount") val minAmount: Int = 0,
    @SerialName("max_amount") val maxAmount: Int = 0
)
