/*
 * One page of refund records decoded from JSON, with paging totals used to decide whether another
 * page exists.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 退款单分页列表。 */
@Serializable
data class GroupBuyMerchantRefundList(
    val list: List<GroupBuyMerchantRefund> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Multiplies as Long to avoid Int overflow; page 2, size 15, total 31 gives 30 < 31, so true.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
