package com.telravo.app.api.model

/** 聊天结果封装 */
data class AiRoleChatResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val turn: AiRoleChatTurn? = null,
)
