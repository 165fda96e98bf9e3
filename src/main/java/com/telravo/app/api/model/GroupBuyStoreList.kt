/*
 * Decodes the store page; hasMore multiplies page by page size and compares the result with total.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购门店分页列表 */
@Serializable
data class GroupBuyStoreList(
    val list: List<GroupBuyStore> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Page 2 of size 15 covers 30 rows, so a total of 30 gives false.
     */
    val hasMore: Boolean get() = page * pageSize < total
}
