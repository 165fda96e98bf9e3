package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        // Only clientMsgID of the captured message is passed; skipped when the callback is null.
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
