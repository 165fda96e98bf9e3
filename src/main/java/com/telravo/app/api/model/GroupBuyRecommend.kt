/*
 * Decodes a list of deal cards and a cursor string; absent fields default to empty.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyRecommend(
    val list: List<GroupBuyDealCard> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
)
