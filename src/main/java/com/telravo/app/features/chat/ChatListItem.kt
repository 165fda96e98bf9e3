/*
 * Rows of a flattened chat, either time headers or messages; the t_ and m_ key prefixes keep
 * header and message keys apart.
 */
package com.telravo.app.features.chat

/**
 * 消息列表项 (扁平化 时间标签+消息)
 */
sealed interface ChatListItem {
    val key: String

    data class TimeHeader(val label: String, val timestampMs: Long) : ChatListItem {
        override val key: String get() = "t_$timestampMs"
    }

    data class Msg(val item: MessageItemUI) : ChatListItem {
        override val key: String get() = "m_${item.clientMsgID}"
    }
}
