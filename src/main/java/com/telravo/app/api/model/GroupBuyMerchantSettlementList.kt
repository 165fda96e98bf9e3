/*
 * Holds one decoded page of settlements with the paging counters needed to decide whether more
 * pages exist.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantSettlementList(
    val list: List<GroupBuyMerchantSettlement> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Page 2 of size 15 covers 30 rows, so a total of 31 gives true and 30 gives false.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
