/*
 * Serializable cart payload: merchant groups, total count and goods amount in cents, each
 * defaulting when missing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopCartData(
    val groups: List<ShopCartGroup> = emptyList(),
    @SerialName("total_count") val totalCount: Int = 0,
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0
)
