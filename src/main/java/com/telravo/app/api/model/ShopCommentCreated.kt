package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 发布评价 / 回复的结果；status 为 approved 时已直接通过审核 */
@Serializable
data class ShopCommentCreated(
    val id: Long = 0,
    val status: String = "",
)
