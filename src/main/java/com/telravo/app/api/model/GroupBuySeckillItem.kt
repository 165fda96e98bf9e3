/*
 * Holds one group-buy seckill deal decoded with kotlinx.serialization; snake_case JSON keys map to
 * properties through @SerialName, and any absent key falls back to an empty string or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three prices are whole numbers of cents held in Long, not decimal amounts.
 */
@Serializable
data class GroupBuySeckillItem(
    @SerialName("deal_id") val dealId: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    @SerialName("seckill_price_cents") val seckillPriceCents: Long = 0L,
    @SerialName("sale_price_cents") val salePriceCents: Long = 0L,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0L,
    val stock: Int = 0,
    @SerialName("sold_count") val soldCount: Long = 0L,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
    @SerialName("store_name") val storeName: String = "",
)
