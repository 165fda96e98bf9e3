package com.telravo.app.features.chat

/**
 * 获取用户当前选中的消息列表
 * 过滤出 [selectedIDs] 中的消息，按 sendTime 升序排序
 */
internal fun getSelectedMessages(messages: List<MessageItemUI>, selectedIDs: Set<String>): List<MessageItemUI> =
    messages.filter { it.clientMsgID in selectedIDs }.sortedBy { it.sendTime }
