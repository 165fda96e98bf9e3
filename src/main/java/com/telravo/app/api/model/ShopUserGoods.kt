/*
 * Decodes one page of a shop's goods cards with paging info; absent fields default to page 1 of
 * 15.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopUserGoods(
    @SerialName("shop_id") val shopId: Long = 0L,
    @SerialName("shop_name") val shopName: String = "",
    val list: List<ShopGoodsCard> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
