package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 是否已关注对方 */
@Serializable
data class CheckFollowResponse(
    @SerialName("user_id")
    val userId: String = "",
    @SerialName("is_followed")
    val isFollowed: Boolean = false,
)
