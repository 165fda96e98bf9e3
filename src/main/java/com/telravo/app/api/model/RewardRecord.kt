package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群打赏记录；amount 单位为分 */
@Serializable
data class RewardRecord(
    val id: Long = 0,
    val amount: Long = 0,
    val remark: String = "",
    @SerialName("sender_user_no") val senderUserNo: String = "",
    @SerialName("sender_nickname") val senderNickname: String = "",
    @SerialName("sender_avatar") val senderAvatar: String = "",
    @SerialName("receiver_user_no") val receiverUserNo: String = "",
    @SerialName("receiver_nickname") val receiverNickname: String = "",
    @SerialName("create_time") val createTime: String = "",
)
