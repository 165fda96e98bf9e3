package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 发布团购评价的成功响应。 */
@Serializable
data class GroupBuyReviewCreated(
    val id: String = "",
    val status: String = "",
    val message: String = ""
)
