/*
 * Wraps the quote callback as a function of the message; a missing callback turns every call into
 * a no-op.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareQuoteHandler(
    private val onQuote: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onQuote?.invoke(message) ?: Unit
}
