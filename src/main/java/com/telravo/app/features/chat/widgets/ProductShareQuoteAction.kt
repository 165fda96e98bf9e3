/*
 * Passes each message it is called with to the quote callback; a null callback makes the call do
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareQuoteAction(
    private val onQuote: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onQuote?.invoke(it)
        }
}
