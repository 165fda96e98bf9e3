package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── 话题圈竞价 ─────────────────────────────────────────────────

/** 竞价调度结果。 */
@Serializable
data class CircleBidResult(
    val id: String = "",
    @SerialName("post_id") val postId: String = "",
    @SerialName("rank_slot") val rankSlot: Int = 0,
    @SerialName("bid_amount") val bidAmount: Long = 0,
    @SerialName("bid_yuan") val bidYuan: Double = 0.0,
    @SerialName("quality_score") val qualityScore: Double = 0.0,
    @SerialName("effective_score") val effectiveScore: Double = 0.0,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    val status: String = "",
)
