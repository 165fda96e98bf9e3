/*
 * Turns an optional delete callback into a non-null message handler that does nothing when
 * onDelete is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageDeleteAction(private val onDelete: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onDelete?.invoke(it)
    }
}
