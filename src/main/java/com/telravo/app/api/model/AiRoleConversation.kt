package com.telravo.app.api.model

/** 角色会话（card + 置顶状态） */
data class AiRoleConversation(
    val card: AiRoleCard,
    val lastText: String,
    val lastTimeUnix: Long,
    val unread: Int,
    val hasChat: Boolean,
    val pinned: Boolean = false,
)
