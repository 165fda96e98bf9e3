package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 禁发红包免限名单成员. */
@Serializable
data class RedPacketBanWhitelistMember(
    val userId: String = "",
    val nickname: String = "",
    val portrait: String = "",
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false,
)
