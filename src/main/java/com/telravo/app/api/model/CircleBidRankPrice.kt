/*
 * One price entry per rank slot, nested in CircleBidPriceResponse.rankPrices and decoded from
 * snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CircleBidRankPrice(
    @SerialName("rank_slot") val rankSlot: Int = 0,
    val amount: Long = 0L,
    @SerialName("amount_yuan") val amountYuan: Double = 0.0
)
