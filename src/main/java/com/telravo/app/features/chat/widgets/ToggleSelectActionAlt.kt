/*
 * Binds a message to an optional select-toggle callback, and invoking it passes only
 * msg.clientMsgID, or does nothing if the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ToggleSelectActionAlt(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
