/*
 * Bound to one message, calling this passes only that message's clientMsgID, not the message
 * itself, to the toggle-select callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : Function0<Unit> {
    override operator fun invoke() = onToggleSelect?.invoke(msg.clientMsgID) ?: Unit
}
