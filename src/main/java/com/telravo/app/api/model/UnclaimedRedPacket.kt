package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群里尚可领取的红包 */
@Serializable
data class UnclaimedRedPacket(
    val id: String = "",
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    @SerialName("remaining_count") val remainingCount: Int = 0,
    @SerialName("claimed_by_me") val claimedByMe: Boolean = false,
)
