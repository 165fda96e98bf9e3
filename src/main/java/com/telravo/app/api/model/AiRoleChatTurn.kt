package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一轮对话：用户/AI 消息对。 */
@Serializable
data class AiRoleChatTurn(
    @SerialName("user_msg") val userMsg: AiRoleChatMessage = AiRoleChatMessage(),
    @SerialName("ai_msg") val aiMsg: AiRoleChatMessage = AiRoleChatMessage(),
)
