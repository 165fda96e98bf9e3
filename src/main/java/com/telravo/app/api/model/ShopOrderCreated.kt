/*
 * Maps snake_case JSON keys onto a created order's money amounts in cents, merchant count, expiry
 * and sub-orders, for kotlinx.serialization.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key becomes zero, an empty string, null or an empty
 * list instead of failing.
 */
@Serializable
data class ShopOrderCreated(
    @SerialName("order_id") val orderId: Long = 0,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0,
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("merchant_count") val merchantCount: Int = 0,
    @SerialName("expire_at") val expireAt: String? = null,
    @SerialName("sub_orders") val subOrders: List<ShopCreatedSubOrder> = emptyList(),
)
