/*
 * Holds a withdrawal result decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * the Kotlin properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode.
 */
@Serializable
data class WithdrawResponse(
    val id: Long = 0,
    @SerialName("out_trade_no") val outTradeNo: String = "",
    val amount: Long = 0,
    @SerialName("service_fee") val serviceFee: Long = 0,
    @SerialName("net_amount") val netAmount: Long = 0,
)
