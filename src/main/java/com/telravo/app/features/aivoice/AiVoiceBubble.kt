package com.telravo.app.features.aivoice

/**
 * 对话气泡：[fromUser] = 用户说的 / 角色说的。
 * [definite] = 是否已最终。
 * [roundId] = 所属轮次编号，未指定时为 -1。
 */
data class AiVoiceBubble(
    val id: Long,
    val fromUser: Boolean,
    val text: String,
    val definite: Boolean = false,
    val roundId: Int = -1,
)
