package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    /**
     * Does nothing when no toggle handler was given; only the message's clientMsgID is passed on.
     */
    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
