/*
 * Zero-argument action that sends its bound message's clientMsgID to an optional toggle callback,
 * and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ToggleSelectAction3(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() { onToggleSelect?.invoke(msg.clientMsgID) }
}
