/*
 * Carries one merchant after-sale goods line (identity, spec, unit price, quantity and total, in
 * cents) decoded from JSON.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and fills any
 * missing one with zero or an empty string.
 */
@Serializable
data class MerchantAfterSaleItem(
    val id: Long = 0,
    @SerialName("goods_id") val goodsId: Long = 0,
    @SerialName("goods_title") val goodsTitle: String = "",
    @SerialName("goods_cover") val goodsCover: String = "",
    @SerialName("spec_name") val specName: String = "",
    @SerialName("goods_type") val goodsType: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    val quantity: Int = 0,
    @SerialName("total_cents") val totalCents: Long = 0,
)
