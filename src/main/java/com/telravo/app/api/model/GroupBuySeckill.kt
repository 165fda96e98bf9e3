package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 秒杀场次 */
@Serializable
data class GroupBuySeckill(
    val items: List<GroupBuySeckillItem> = emptyList(),
)
