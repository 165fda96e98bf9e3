/*
 * Holds one serializable page of shop goods cards, with the total count, page number and page
 * size.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopGoodsList(
    val list: List<ShopGoodsCard> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
