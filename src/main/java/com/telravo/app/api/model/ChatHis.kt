package com.telravo.app.api.model

import kotlinx.serialization.json.JsonElement

/**
 * 本地聊天记录（chat_his 表）。pushData 中的 msgType 优先于 [msgType]。
 */
data class ChatHis(
    val msgId: String,
    val chatId: String,
    val current: String,
    val syncId: String?,
    val portrait: String,
    val nickname: String,
    val source: JsonElement?,
    val msgType: MsgType,
    val content: JsonElement,
    val chatTalk: ChatTalk,
    val createTime: Long,
    val status: String,
    val badger: String,
    val requestId: String,
    val readStatus: String,
    val readTime: String,
    val readUserIds: String,
    val pushData: JsonElement? = null
)
