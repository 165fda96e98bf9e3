package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 点评聚合（含标签分布）。
 *
 * - [rating] 评分
 * - [count] 点评数
 * - [tags] 标签
 */
@Serializable
data class GroupBuyReviewSummary(
    val rating: Double = 0.0,
    val count: Int = 0,
    val tags: List<GroupBuyReviewTag> = emptyList(),
)
