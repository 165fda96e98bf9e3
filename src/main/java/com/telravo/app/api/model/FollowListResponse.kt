/*
 * Holds one decoded page of follow items, with absent JSON fields taking defaults such as page 1.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FollowListResponse(
    val list: List<FollowItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15
)
