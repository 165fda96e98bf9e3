package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ToggleSelectAction67(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {

    override fun invoke() {
        // Only the clientMsgID is sent, not the message; a null callback does nothing.
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
