/*
 * Holds one line of a shop order as decoded with kotlinx.serialization, mapping snake_case JSON
 * keys onto properties and falling back to the declared defaults when a key is absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商城订单子项
 */
@Serializable
data class ShopOrderItem(
    val id: Long = 0,
    @SerialName("goods_id") val goodsId: Long = 0,
    @SerialName("sku_id") val skuId: Long = 0,
    @SerialName("goods_title") val goodsTitle: String = "",
    @SerialName("goods_cover") val goodsCover: String = "",
    @SerialName("spec_name") val specName: String = "",
    @SerialName("goods_type") val goodsType: String = "physical",
    @SerialName("price_cents") val priceCents: Long = 0,
    val quantity: Int = 0,
    @SerialName("total_cents") val totalCents: Long = 0,
    @SerialName("card_delivered") val cardDelivered: Int = 0,
    @SerialName("can_comment") val canComment: Boolean = false,
    val cards: List<String> = emptyList()
) {
    /**
     * True only for an exact "virtual" match, so the "physical" default and any other value give
     * false; as a getter without a backing field it is not serialized.
     */
    val isVirtual: Boolean get() = goodsType == "virtual"
}
