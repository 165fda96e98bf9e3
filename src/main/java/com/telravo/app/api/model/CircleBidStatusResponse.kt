/*
 * Holds the decoded JSON state of bidding on a circle, with each snake_case key mapped to a
 * camelCase property through SerialName. Each amount comes both as a Long and as a yuan Double,
 * and both are decoded as separate fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response that leaves out a key still decodes. Missing bids
 * become null, missing slots an empty list, and missing hours become 24 and 168.
 */
@Serializable
data class CircleBidStatusResponse(
    @SerialName("bid_enabled") val bidEnabled: Boolean = true,
    @SerialName("min_amount") val minAmount: Long = 0,
    @SerialName("min_amount_yuan") val minAmountYuan: Double = 0.0,
    @SerialName("default_hours") val defaultHours: Int = 24,
    @SerialName("max_hours") val maxHours: Int = 168,
    @SerialName("rank_slots") val rankSlots: List<CircleBidSlotInfo> = emptyList(),
    @SerialName("selected_rank_slot") val selectedRankSlot: Int = 0,
    @SerialName("selected_amount") val selectedAmount: Long = 0,
    @SerialName("selected_amount_yuan") val selectedAmountYuan: Double = 0.0,
    @SerialName("current_bid") val currentBid: CircleBidRecord? = null,
    @SerialName("my_bid") val myBid: CircleBidRecord? = null,
    @SerialName("quality_score") val qualityScore: Double = 0.0,
    @SerialName("suggested_min_amount") val suggestedMinAmount: Long = 0,
    @SerialName("suggested_min_amount_yuan") val suggestedMinAmountYuan: Double = 0.0
)
