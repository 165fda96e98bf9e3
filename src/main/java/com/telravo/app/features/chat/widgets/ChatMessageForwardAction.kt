/*
 * Turns an optional forward callback into a non-null message handler that does nothing when
 * onForward is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageForwardAction(private val onForward: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onForward?.invoke(it)
    }
}
