package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群红包领取记录：一次领取（或未领取的发出记录）一行 */
@Serializable
data class GroupRedPacketRecord(
    @SerialName("batch_id") val batchId: String = "",
    val sender: GroupRedPacketUser? = null,
    val receiver: GroupRedPacketUser? = null,
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    @SerialName("create_time") val createTime: String = "",
)
