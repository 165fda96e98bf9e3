package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 我的商家团购商品列表 */
@Serializable
data class MyMerchantDeals(
    val list: List<GroupBuyDealCard> = emptyList(),
    val total: Int = 0,
)
