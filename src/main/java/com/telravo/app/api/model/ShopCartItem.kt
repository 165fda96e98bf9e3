/*
 * Holds one shopping-cart line as kotlinx.serialization decodes it from snake_case JSON keys,
 * carrying the item's identifiers, display text, price, stock, line total and invalid state.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with zero, empty text,
 * false, or "physical" for the goods type.
 */
@Serializable
data class ShopCartItem(
    val id: Long = 0L,
    @SerialName("goods_id")
    val goodsId: Long = 0L,
    @SerialName("sku_id")
    val skuId: Long = 0L,
    val quantity: Int = 0,
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    @SerialName("goods_type")
    val goodsType: String = "physical",
    @SerialName("spec_name")
    val specName: String = "",
    @SerialName("spec_image")
    val specImage: String = "",
    @SerialName("price_cents")
    val priceCents: Long = 0L,
    val stock: Int = 0,
    @SerialName("line_amount_cents")
    val lineAmountCents: Long = 0L,
    val invalid: Boolean = false,
    @SerialName("invalid_reason")
    val invalidReason: String = "",
)
