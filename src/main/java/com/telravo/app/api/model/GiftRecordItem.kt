package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 礼物记录 */
@Serializable
data class GiftRecordItem(
    val id: Long = 0,
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("sender_nickname") val senderNickname: String = "",
    @SerialName("sender_avatar") val senderAvatar: String = "",
    @SerialName("receiver_id") val receiverId: String = "",
    @SerialName("receiver_nickname") val receiverNickname: String = "",
    @SerialName("receiver_avatar") val receiverAvatar: String = "",
    @SerialName("gift_name") val giftName: String = "",
    @SerialName("gift_value") val giftValue: Long = 0,
    @SerialName("create_time") val createTime: String = "",
)
