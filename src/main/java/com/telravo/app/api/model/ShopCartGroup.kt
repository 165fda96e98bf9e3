/*
 * Serializable cart section for one merchant: its items plus goods and freight amounts in cents.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a JSON object missing any key still decodes.
 */
@Serializable
data class ShopCartGroup(
    @SerialName("merchant_id") val merchantId: Long = 0,
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("merchant_logo") val merchantLogo: String = "",
    val items: List<ShopCartItem> = emptyList(),
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0,
    @SerialName("freight_cents") val freightCents: Long = 0
)
