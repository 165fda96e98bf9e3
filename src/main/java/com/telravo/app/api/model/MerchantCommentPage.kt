package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 评论审核列表响应 data。 */
@Serializable
data class MerchantCommentPage(
    val list: List<MerchantComment> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
    @SerialName("pending_count") val pendingCount: Long = 0,
)
