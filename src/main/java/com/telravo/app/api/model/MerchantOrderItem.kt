/*
 * Holds one merchant order line decoded by kotlinx.serialization, mapping snake_case keys to
 * properties, with every field defaulting to zero or empty when its key is absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalCents is decoded as sent, never computed from priceCents times quantity.
 */
@Serializable
data class MerchantOrderItem(
    val id: Long = 0L,
    @SerialName("goods_id")     val goodsId: Long = 0L,
    @SerialName("sku_id")       val skuId: Long = 0L,
    @SerialName("goods_title")  val goodsTitle: String = "",
    @SerialName("goods_cover")  val goodsCover: String = "",
    @SerialName("spec_name")    val specName: String = "",
    @SerialName("goods_type")   val goodsType: String = "",
    @SerialName("price_cents")  val priceCents: Long = 0L,
    val quantity: Int = 0,
    @SerialName("total_cents")  val totalCents: Long = 0L,
    @SerialName("card_delivered") val cardDelivered: Int = 0,
)
