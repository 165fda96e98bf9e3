/*
 * Holds one page of orders; hasMore compares page × pageSize with total, e.g. 2 × 10 = 20 < 20 is
 * false.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购订单分页列表 */
@Serializable
data class GroupBuyOrderList(
    val list: List<GroupBuyOrder> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 10,
) {
    val hasMore: Boolean get() = page * pageSize < total
}
