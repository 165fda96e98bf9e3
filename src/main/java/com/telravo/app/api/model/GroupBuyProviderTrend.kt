package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 团购服务商按日聚合的趋势数据。
 */
@Serializable
data class GroupBuyProviderTrend(
    val days: Int = 30,
    val list: List<GroupBuyProviderTrendItem> = emptyList(),
)
