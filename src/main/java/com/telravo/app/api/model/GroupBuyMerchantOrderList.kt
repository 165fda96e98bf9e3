/*
 * Holds one page of merchant orders together with its paging counters.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantOrderList(
    val list: List<GroupBuyMerchantOrder> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Page 2, size 15, total 31 gives 30 < 31, so true; multiplying in Long avoids Int overflow.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
