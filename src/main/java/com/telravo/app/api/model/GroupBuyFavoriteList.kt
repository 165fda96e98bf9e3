/*
 * Holds one decoded page of favorites, with absent keys giving an empty first page of size 15.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyFavoriteList(
    val list: List<GroupBuyFavoriteItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * For example, page 2 of size 15 with a total of 40 gives 30 < 40, so more remain.
     */
    val hasMore: Boolean get() = page * pageSize < total
}
