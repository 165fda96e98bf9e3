/*
 * Paged after-sale list; absent fields decode as page 1 of size 10.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopAfterSaleList(
    val list: List<ShopAfterSale> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 10,
)
