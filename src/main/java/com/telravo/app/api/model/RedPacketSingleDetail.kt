/*
 * Holds one red packet record decoded by kotlinx.serialization from JSON. Every property has a
 * default, so a key absent from the payload becomes an empty string, zero or false instead of
 * failing decoding.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedPacketSingleDetail(
    val id: String = "",
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("sender_nickname") val senderNickname: String = "",
    @SerialName("sender_avatar") val senderAvatar: String = "",
    @SerialName("sender_no") val senderNo: String = "",
    @SerialName("sender_is_pretty_number") val senderIsPrettyNumber: Boolean = false,
    @SerialName("receiver_id") val receiverId: String = "",
    @SerialName("receiver_name") val receiverName: String = "",
    @SerialName("receiver_no") val receiverNo: String = "",
    @SerialName("receiver_avatar") val receiverAvatar: String = "",
    val amount: Double = 0.0,
    val blessing: String = "",
    val type: Int = 0,
    val status: Int = 0,
    @SerialName("create_time") val createTime: String = ""
)
