package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 团购热销榜单
@Serializable
data class GroupBuyHotRankItem(
    val rank: Int = 0,
    @SerialName("deal_id") val dealId: String = "",
    val title: String = "",
    val cover: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    val sold: Long = 0,
    @SerialName("store_name") val storeName: String = "",
)
