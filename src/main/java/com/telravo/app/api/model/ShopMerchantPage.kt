/*
 * Holds one page of a merchant's goods cards, with paging values.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode.
 */
@Serializable
data class ShopMerchantPage(
    val merchant: ShopMerchantBrief = ShopMerchantBrief(),
    val list: List<ShopGoodsCard> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
