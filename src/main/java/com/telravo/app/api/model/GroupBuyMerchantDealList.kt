/*
 * Holds one deserialized page of merchant deals; any missing field gets a default.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantDealList(
    val list: List<GroupBuyMerchantDeal> = emptyList(),
    val total: Long = 0L,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * More pages remain when page times pageSize is below total. For example, 2*15=30<31 is true.
     * The product is computed as a Long.
     */
    val hasMore: Boolean
        get() = page.toLong() * pageSize < total
}
