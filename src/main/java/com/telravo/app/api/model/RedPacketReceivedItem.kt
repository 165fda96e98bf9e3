package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 已领取的红包 */
@Serializable
data class RedPacketReceivedItem(
    val id: Long = 0,
    @SerialName("red_packet_id") val redPacketId: Long = 0,
    val amount: Double = 0.0,
    @SerialName("create_time") val createTime: String = "",
)
