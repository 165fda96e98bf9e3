/*
 * Bound to one message, calling this passes only that message's clientMsgID to the toggle-select
 * callback, if one is set.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareToggleSelectAction(
    private val onToggleSelect: ((String) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {

    override fun invoke() {
        onToggleSelect?.invoke(msg.clientMsgID)
    }
}
