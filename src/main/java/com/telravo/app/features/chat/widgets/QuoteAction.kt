/*
 * Wraps an optional callback as a message function; invocation forwards the message, or does
 * nothing when null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 引用点击处理器。
 *
 */
internal class QuoteAction(
    private val onQuote: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onQuote?.invoke(it)
    }
}
