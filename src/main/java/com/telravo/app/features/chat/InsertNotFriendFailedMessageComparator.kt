package com.telravo.app.features.chat

/**
 * 插入非好友消息发送失败提示消息，结果按 sendTime 升序排序
 */
private fun insertNotFriendFailedMessage(messages: List<MessageItemUI>, failed: MessageItemUI): List<MessageItemUI> =
    (messages + failed).sortedBy { it.sendTime }
