package com.telravo.app.api.model

/**
 * 本地聊天设置：声音、通知、个性化推送，均为 "Y" / "N"。
 */
data class ChatConfig(
    val audio: String = "Y",
    val notice: String = "Y",
    val personalizedPush: String = "Y"
)
