package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 群红包关联用户信息
 */
@Serializable
data class GroupRedPacketUser(
    @SerialName("user_id") val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false
)
