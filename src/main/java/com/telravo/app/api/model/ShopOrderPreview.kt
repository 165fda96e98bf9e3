/*
 * Holds one ordered item's display data, decoded from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty text or zero; price_cents stays a
 * whole Long.
 */
@Serializable
data class ShopOrderPreview(
    @SerialName("goods_title") val goodsTitle: String = "",
    @SerialName("goods_cover") val goodsCover: String = "",
    @SerialName("spec_name") val specName: String = "",
    val quantity: Int = 0,
    @SerialName("price_cents") val priceCents: Long = 0,
)
