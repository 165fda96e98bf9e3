/*
 * Forwards each message to an optional quote callback, the same shape as QuoteMessageAction, and
 * does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class QuoteMessageActionAlt(
    private val onQuote: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onQuote?.invoke(msg)
    }
}
