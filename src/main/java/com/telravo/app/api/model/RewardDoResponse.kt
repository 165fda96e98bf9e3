package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群打赏结果 */
@Serializable
data class RewardDoResponse(
    val id: Long = 0,
    @SerialName("out_trade_no") val outTradeNo: String = "",
    val amount: Long = 0,
    @SerialName("receiver_id") val receiverId: String = "",
    @SerialName("receiver_nickname") val receiverNickname: String = "",
)
