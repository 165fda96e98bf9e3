package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 秒杀会场：当前城市的秒杀场次 */
@Serializable
data class GroupBuySeckillHall(
    val list: List<GroupBuySeckill> = emptyList(),
)
