/*
 * Bound to one message, calling this sends only that message's clientMsgID to the toggle-select
 * callback, if there is one.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {

    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
