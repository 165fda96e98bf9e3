/*
 * Holds one page of merchant verify records, and hasMore is true while page times pageSize stays
 * below total: for example, page 2 with size 15 and total 31 gives 30 < 31.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantVerifyRecordList(
    val list: List<GroupBuyMerchantVerifyRecord> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15
) {
    /** 是否还有下一页 */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
