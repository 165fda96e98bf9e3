package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 引用操作实现
 */
internal class QuoteAction(
    private val onQuote: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * A null callback makes quote a no-op; the message comes from the caller.
     */
    override fun invoke(msg: MessageItemUI) {
        onQuote?.invoke(msg)
    }
}
