/*
 * Matching in fromValue is exact and case-sensitive, so "GROUP" or "Group" reads as SINGLE.
 */
package com.telravo.app.api.model

/**
 * 会话类型：单聊 / 群聊
 */
enum class ChatTalk(val value: String) {
    SINGLE("single"),
    GROUP("group");

    companion object {
        /** null 或未知值按单聊处理 */
        fun fromValue(value: String?): ChatTalk = entries.find { it.value == value } ?: SINGLE
    }
}
