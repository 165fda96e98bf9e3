package com.telravo.app.api.model

import kotlinx.serialization.Serializable

// 核销统计：今日（today）、本月（month）及统计日期（date）
@Serializable
data class GroupBuyMerchantVerifyStats(
    val today: GroupBuyMerchantVerifyStat = GroupBuyMerchantVerifyStat(),
    val month: GroupBuyMerchantVerifyStat = GroupBuyMerchantVerifyStat(),
    val date: String = "",
)
