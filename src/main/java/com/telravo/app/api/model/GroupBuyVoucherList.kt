/*
 * One deserialized page of vouchers with paging counts.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyVoucherList(
    val list: List<GroupBuyVoucher> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * E.g. page 2, size 15, total 31: 30 < 31, so more remain.
     */
    val hasMore: Boolean get() = page * pageSize < total
}
