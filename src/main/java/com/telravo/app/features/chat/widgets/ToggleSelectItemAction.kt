/*
 * Binds one message to an optional callback; invoking passes only its clientMsgID, or does nothing
 * when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 选中切换点击处理器。
 *
 */
internal class ToggleSelectItemAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
