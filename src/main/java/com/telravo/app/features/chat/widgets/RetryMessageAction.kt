/*
 * Binds one message to an optional retry callback as a no-argument action that does nothing when
 * the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class RetryMessageAction(
    private val onRetry: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        onRetry?.invoke(msg)
    }
}
