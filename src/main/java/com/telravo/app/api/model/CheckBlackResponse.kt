package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 是否已拉黑对方 */
@Serializable
data class CheckBlackResponse(
    @SerialName("user_id")
    val userId: String = "",
    @SerialName("is_black")
    val isBlack: Boolean = false,
)
