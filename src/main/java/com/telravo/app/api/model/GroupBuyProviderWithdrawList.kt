/*
 * Paged withdrawal list; hasMore compares the rows covered so far with the total.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderWithdrawList(
    val list: List<GroupBuyProviderWithdraw> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Page 1 of size 15 with total 16 gives 15 < 16, so one more page exists.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
