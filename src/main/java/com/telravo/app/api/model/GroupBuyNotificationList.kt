/*
 * One page of group-buy notifications decoded from JSON; any field missing from the JSON falls
 * back to its default.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyNotificationList(
    val list: List<GroupBuyNotification> = emptyList(),
    val total: Int = 0,
    @SerialName("unread_count") val unreadCount: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20
) {
    /**
     * Page 2 of size 20 with total 45 gives 40 < 45, so true.
     */
    val hasMore: Boolean get() = (page * pageSize) < total
}
