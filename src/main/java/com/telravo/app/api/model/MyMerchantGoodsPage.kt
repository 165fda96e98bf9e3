/*
 * Decodes the goods page for the account's own store. When the JSON has no bound field, bound is
 * true. Each MyMerchantGoods row holds a price in cents and a jump URL.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 当前账号自家店铺的商品分页 */
@Serializable
data class MyMerchantGoodsPage(
    val list: List<MyMerchantGoods> = emptyList(),
    val total: Long = 0,
    /** 当前账号是否绑定了已审核的商城店铺 */
    val bound: Boolean = true,
)

/**
 * priceCents counts hundredths, so 1999 stands for 19.99 in whole units.
 */
@Serializable
data class MyMerchantGoods(
    val id: Long = 0,
    val title: String = "",
    val cover: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    @SerialName("jump_url") val jumpUrl: String = "",
)
