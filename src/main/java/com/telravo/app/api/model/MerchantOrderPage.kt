package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分页子订单列表 */
@Serializable
data class MerchantOrderPage(
    val list: List<MerchantSubOrder> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
    @SerialName("unread_counts") val unreadCounts: Map<String, Long> = emptyMap(),
)
