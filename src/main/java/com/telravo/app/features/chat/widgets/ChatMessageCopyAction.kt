/*
 * Turns an optional copy callback into a non-null message handler that does nothing when onCopy is
 * null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageCopyAction(private val onCopy: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onCopy?.invoke(it)
    }
}
