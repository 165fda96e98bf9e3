/*
 * Holds a bid price quote decoded by kotlinx.serialization, with SerialName mapping snake_case
 * JSON keys onto these properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to it, e.g. maxHours 168.
 */
@Serializable
data class CircleBidPriceResponse(
    @SerialName("bid_enabled") val bidEnabled: Boolean = true,
    @SerialName("default_hours") val defaultHours: Int = 24,
    @SerialName("max_hours") val maxHours: Int = 168,
    @SerialName("rank_slot") val rankSlot: Int = 0,
    val amount: Long = 0L,
    @SerialName("amount_yuan") val amountYuan: Double = 0.0,
    @SerialName("rank_prices") val rankPrices: List<CircleBidRankPrice> = emptyList()
)
