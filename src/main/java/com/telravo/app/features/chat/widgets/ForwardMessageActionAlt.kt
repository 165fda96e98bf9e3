/*
 * Forwards each message to an optional forward callback, the same shape as ForwardMessageAction,
 * and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ForwardMessageActionAlt(
    private val onForward: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onForward?.invoke(msg)
    }
}
