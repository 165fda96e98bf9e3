package com.telravo.app.features.chat

/**
 * 插入非好友表情发送失败提示消息，结果按 sendTime 升序排序
 */
private fun insertNotFriendFailedEmojiMessage(messages: List<MessageItemUI>, failed: MessageItemUI): List<MessageItemUI> =
    (messages + failed).sortedBy { it.sendTime }
