package com.telravo.app.api.model

import kotlinx.serialization.json.JsonElement

/**
 * 本地会话列表里的一条最新消息（chat_msg 表）。pushData 中的 msgType 优先于 [msgType]。
 */
data class ChatMsg(
    val chatId: String,
    val nickname: String,
    val portrait: String,
    val msgId: String,
    val msgType: MsgType,
    val content: JsonElement,
    val chatTalk: ChatTalk,
    val createTime: Long,
    val source: JsonElement? = null,
    val groupId: String? = null,
    val pushData: JsonElement? = null
)
