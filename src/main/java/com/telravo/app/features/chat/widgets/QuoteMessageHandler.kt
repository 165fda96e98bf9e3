/*
 * Passes each message to an optional quote callback and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class QuoteMessageHandler(
    private val onQuote: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onQuote?.invoke(it)
    }
}
