/*
 * Adapts an optional forward callback into a message function, and any call is ignored when the
 * callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ForwardMessageAction(
    private val onForward: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onForward?.invoke(msg)
    }
}
