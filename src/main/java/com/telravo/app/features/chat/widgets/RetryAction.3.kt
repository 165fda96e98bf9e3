package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class RetryAction(
    private val onRetry: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    /**
     * A null onRetry turns the click into a no-op; the captured message is passed unchanged.
     */
    override fun invoke() {
        onRetry?.invoke(msg)
    }
}
