/*
 * One page of withdrawal records with a derived flag for further pages.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 提现记录分页列表。 */
@Serializable
data class GroupBuyMerchantWithdrawList(
    val list: List<GroupBuyMerchantWithdraw> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * toLong makes the product Long to match total, so page 3 × 15 = 45 < 46 gives true without
     * Int overflow.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
