/*
 * One page of GroupBuyVoucherFlow entries; absent keys decode as an empty list, total 0, page 1
 * and page_size 15.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyVoucherFlowList(
    val list: List<GroupBuyVoucherFlow> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15
)
