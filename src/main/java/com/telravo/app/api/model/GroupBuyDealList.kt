/*
 * Holds one page of deals; hasMore is true while page × pageSize < total, e.g. page 2 × 15 = 30 <
 * 31.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购套餐分页列表 */
@Serializable
data class GroupBuyDealList(
    val list: List<GroupBuyDealCard> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    val hasMore: Boolean get() = page * pageSize < total
}
