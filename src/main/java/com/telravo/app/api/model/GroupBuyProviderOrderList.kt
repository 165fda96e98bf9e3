/*
 * Decodes one page of provider orders from JSON, with paging counts.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderOrderList(
    val list: List<GroupBuyProviderOrder> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Multiplying as Long avoids Int overflow; page 2, size 15, total 31 gives 30 < 31, so true.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
