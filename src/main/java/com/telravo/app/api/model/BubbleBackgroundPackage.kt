package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 聊天气泡背景；vip_level 为使用所需的 VIP 等级 */
@Serializable
data class BubbleBackgroundPackage(
    val id: String = "",
    val name: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String = "",
    @SerialName("vip_level") val vipLevel: Int = 0,
    @SerialName("cap_insets") val capInsets: BubbleCapInsets = BubbleCapInsets(),
    @SerialName("tail_position") val tailPosition: String = "",
)
