/*
 * Holds one goods line of a shop logistics record, decoded by kotlinx.serialization.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode; quantity falls back to 1.
 */
@Serializable
data class ShopLogisticsGoods(
    @SerialName("goods_id") val goodsId: Long = 0,
    val title: String = "",
    val cover: String = "",
    val spec: String = "",
    val quantity: Int = 1,
)
