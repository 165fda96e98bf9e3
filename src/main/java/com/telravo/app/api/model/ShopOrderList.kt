/*
 * Holds one decoded page of orders; absent keys default to an empty list, total 0, page 1, size
 * 15.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopOrderList(
    val list: List<ShopOrder> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
