/*
 * Binds one message to an optional retry callback, giving a no-argument handler that does nothing
 * when onRetry is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageRetryAction(private val onRetry: ((MessageItemUI) -> Unit)?, private val msg: MessageItemUI) : () -> Unit {
    override fun invoke() {
        onRetry?.invoke(msg)
    }
}
