package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商品规格 SKU。
 */
@Serializable
data class ShopSku(
    val id: Long = 0,
    @SerialName("spec_name") val specName: String = "",
    @SerialName("spec_key") val specKey: String = "",
    @SerialName("spec_image") val specImage: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    val stock: Int = 0,
)
