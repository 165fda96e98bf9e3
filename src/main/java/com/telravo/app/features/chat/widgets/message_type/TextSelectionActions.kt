package com.telravo.app.features.chat.widgets.message_type

import com.telravo.app.features.chat.widgets.MessageMenuItem

/**
 * 文本消息的上下文菜单动作定义。
 */
class TextSelectionActions(
    val items: List<MessageMenuItem>,
    val onAction: (actionId: String) -> Unit,
)
