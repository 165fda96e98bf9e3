package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 商家团购详情 */
@Serializable
data class GroupBuyMerchantDealDetail(
    val deal: GroupBuyMerchantDeal = GroupBuyMerchantDeal(),
)
