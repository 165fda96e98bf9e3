package com.telravo.app.features.chat

/**
 * 将持久化的发送失败消息插入列表，结果按 sendTime 升序排序
 */
private fun insertPersistedFailedMessagesIfNeeded(
    messages: List<MessageItemUI>,
    failedMessages: List<MessageItemUI>,
): List<MessageItemUI> =
    (messages + failedMessages).sortedBy { it.sendTime }
