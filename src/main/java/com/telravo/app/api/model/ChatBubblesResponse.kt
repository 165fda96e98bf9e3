package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 气泡背景列表；is_latest 为真表示客户端的 version 已是最新 */
@Serializable
data class ChatBubblesResponse(
    @SerialName("is_latest") val isLatest: Boolean = false,
    val version: String = "",
    val backgrounds: List<BubbleBackgroundPackage> = emptyList(),
)
