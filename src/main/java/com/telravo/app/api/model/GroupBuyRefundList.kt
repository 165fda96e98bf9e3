/*
 * Decodes the refund page and derives hasMore from the page, size and total fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购退款记录分页列表 */
@Serializable
data class GroupBuyRefundList(
    val list: List<GroupBuyRefund> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 10,
) {
    /**
     * Int arithmetic here: page 2 of size 10 covers 20 rows, so a total of 25 gives true.
     */
    val hasMore: Boolean get() = page * pageSize < total
}
