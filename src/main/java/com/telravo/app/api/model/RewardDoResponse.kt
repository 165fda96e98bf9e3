package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 群打赏结果 */
@Serializable
data class RewardDoResponse(
    val id: Long = 0,
)
