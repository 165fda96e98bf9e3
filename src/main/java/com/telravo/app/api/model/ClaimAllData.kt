package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一键领取结果：领到的个数与总金额 */
@Serializable
data class ClaimAllData(
    @SerialName("claimed_count") val claimedCount: Int = 0,
    @SerialName("total_amount") val totalAmount: Double = 0.0,
)
