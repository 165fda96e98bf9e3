package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购评价点赞/取消点赞的响应。 */
@Serializable
data class GroupBuyReviewLikeResult(
    @SerialName("liked") val isLiked: Boolean = false,
    @SerialName("like_count") val likeCount: Int = 0
)
