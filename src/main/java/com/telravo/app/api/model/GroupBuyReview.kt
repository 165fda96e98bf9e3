package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购评价 */
@Serializable
data class GroupBuyReview(
    val id: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val rating: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    @SerialName("spec_name") val specName: String = "",
    @SerialName("merchant_reply") val merchantReply: String = "",
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("liked") val isLiked: Boolean = false,
    @SerialName("create_time") val createTime: String = "",
)
