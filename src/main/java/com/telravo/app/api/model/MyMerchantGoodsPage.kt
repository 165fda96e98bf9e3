package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 当前账号自家店铺的商品分页 */
@Serializable
data class MyMerchantGoodsPage(
    val list: List<MyMerchantGoods> = emptyList(),
    val total: Long = 0,
)

@Serializable
data class MyMerchantGoods(
    val id: Long = 0,
    val title: String = "",
    val cover: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    @SerialName("jump_url") val jumpUrl: String = "",
)
