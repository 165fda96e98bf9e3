package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 切换选择状态操作实现
 */
internal class ToggleSelectAction2(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    /**
     * Hands the callback only the client message ID of the captured message.
     */
    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
