package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 重试点击处理器。
 *
 */
internal class RetryAction(
    private val onRetry: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    /**
     * Retries the message bound at construction. Does nothing when onRetry is null.
     */
    override fun invoke() {
        onRetry?.invoke(msg)
    }
}
