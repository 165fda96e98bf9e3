package com.telravo.app.api.model

import kotlinx.serialization.Serializable

// 时间段规则
@Serializable
data class GroupBuyMerchantDealTimeRule(
    val start: String = "",
    val end: String = "",
)
