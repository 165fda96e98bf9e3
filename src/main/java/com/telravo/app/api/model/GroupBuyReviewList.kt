/*
 * Holds one decoded page of reviews, with defaults used for any missing fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 点评列表响应。`total` / `page` / `page_size` 用于判断是否还有下一页。
 */
@Serializable
data class GroupBuyReviewList(
    val list: List<GroupBuyReview> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Compares items shown through this page with total: page 2, size 15, total 31 gives 30 < 31,
     * so true.
     */
    val hasMore: Boolean get() = page * pageSize < total
}
