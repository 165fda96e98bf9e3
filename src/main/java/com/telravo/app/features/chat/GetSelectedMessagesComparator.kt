package com.telravo.app.features.chat

/**
 * 获取用户当前选中的消息列表
 * 过滤 isSelected == true，按 sendTime 升序排序
 */
private fun getSelectedMessages(messages: List<MessageItemUI>): List<MessageItemUI> =
    messages.filter { it.isSelected }.sortedBy { it.sendTime }
