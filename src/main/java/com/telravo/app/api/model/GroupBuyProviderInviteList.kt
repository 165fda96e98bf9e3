/*
 * Holds one page of provider invites plus a total; absent keys default to page 1, page size 15 and
 * an empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderInviteList(
    val list: List<GroupBuyProviderInvite> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
