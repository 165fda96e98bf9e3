/*
 * Kotlinx-serializable model of one ranked bid slot, mapping snake_case JSON keys and defaulting
 * every field when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * occupied is its own decoded field; it is not derived from whether currentBid is null.
 */
@Serializable
data class CircleBidSlotInfo(
    @SerialName("rank_slot") val rankSlot: Int = 0,
    val amount: Long = 0,
    @SerialName("amount_yuan") val amountYuan: Double = 0.0,
    val occupied: Boolean = false,
    @SerialName("current_bid") val currentBid: CircleBidRecord? = null,
)
