package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 动态竞价出价记录 */
@Serializable
data class CircleBidRecord(
    @SerialName("post_id") val postId: Long = 0,
    val amount: Long = 0,
)
