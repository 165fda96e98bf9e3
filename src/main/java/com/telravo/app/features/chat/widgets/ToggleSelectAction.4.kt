package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 切换选择状态操作实现
 */
internal class ToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    /**
     * Hands the callback only the client message ID, not the whole message.
     */
    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
