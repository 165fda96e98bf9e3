/*
 * Walks the messages in the given order and adds a header before the first one and before any
 * message more than gapMinutes after the last header.
 */
@file:JvmName("ChatListItemKt")

package com.telravo.app.features.chat

/**
 * 构建消息列表项 (间隔超过 gapMinutes 时插入时间标签，并按 key 去重)
 */
fun buildChatListItems(
    messages: List<MessageItemUI>,
    gapMinutes: Int = 5,
): List<ChatListItem> {
    if (messages.isEmpty()) return emptyList()
    val gapMs = gapMinutes * 60_000L
    val out = ArrayList<ChatListItem>(messages.size + 4)
    var lastHeaderTime = 0L
    for ((i, m) in messages.withIndex()) {
        // The gap is measured from the last header, not from the previous message: with 5 minutes,
        // messages at 0, 4 and 8 minutes get headers at 0 and 8.
        if (i == 0 || m.sendTime - lastHeaderTime > gapMs) {
            out.add(ChatListItem.TimeHeader(ChatTimeFormatter.format(m.sendTime), m.sendTime))
            lastHeaderTime = m.sendTime
        }
        out.add(ChatListItem.Msg(m))
    }
    // Keeps the first item for each key and drops later ones.
    return out.distinctBy { it.key }
}
