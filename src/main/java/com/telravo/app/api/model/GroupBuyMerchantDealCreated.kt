package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 商家团购创建结果 */
@Serializable
data class GroupBuyMerchantDealCreated(
    val id: String = "",
    val status: Int = 0,
)
