/*
 * One decoded page of revoke-apply records; missing JSON fields fall back to the defaults.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantVerifyRevokeApplyList(
    val list: List<GroupBuyMerchantVerifyRevokeApply> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Multiplying as Long avoids Int overflow; e.g. page 2 × 15 = 30 < total 31 means more remain.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
