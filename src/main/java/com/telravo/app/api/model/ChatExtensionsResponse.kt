package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 聊天扩展列表；update_time 用于判断本地缓存是否需要刷新 */
@Serializable
data class ChatExtensionsResponse(
    val list: List<ChatExtension> = emptyList(),
    @SerialName("update_time") val updateTime: String = "",
)
