package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 重试操作实现
 */
internal class RetryAction(
    private val onRetry: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    /**
     * Retries the message captured at construction; a null callback makes this a no-op.
     */
    override fun invoke() {
        onRetry?.invoke(msg)
    }
}
