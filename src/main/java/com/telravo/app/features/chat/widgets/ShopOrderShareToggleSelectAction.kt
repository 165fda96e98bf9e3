/*
 * Bound to one message, calling this with no arguments passes that message's clientMsgID to the
 * toggle-select callback, or returns Unit when that callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ShopOrderShareToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : Function0<Unit> {
    override operator fun invoke() = onToggleSelect?.invoke(msg.clientMsgID) ?: Unit
}
