/*
 * Adapts an optional quote callback into a message function, and any call is ignored when the
 * callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class QuoteMessageAction(
    private val onQuote: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onQuote?.invoke(msg)
    }
}
