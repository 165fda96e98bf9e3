/*
 * Turns an optional quote callback into a non-null message handler that does nothing when onQuote
 * is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageQuoteAction(private val onQuote: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onQuote?.invoke(it)
    }
}
