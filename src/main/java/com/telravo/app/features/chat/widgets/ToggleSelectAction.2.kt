package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 选中状态切换处理器，以消息的 clientMsgID 回调。
 *
 */
internal class ToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    /**
     * Reports only msg.clientMsgID, not the whole message. Does nothing when the callback is null.
     */
    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
