package com.telravo.app.features.chat

/**
 * 插入好友验证提示消息，结果按 sendTime 升序排序
 */
private fun insertFriendVerifyTip(messages: List<MessageItemUI>, tip: MessageItemUI): List<MessageItemUI> =
    (messages + tip).sortedBy { it.sendTime }
