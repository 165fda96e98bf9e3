/*
 * Captures one message so that a no-argument call passes it to the retry callback, or does nothing
 * if there is none.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareRetryAction(
    private val onRetry: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : Function0<Unit> {
    override operator fun invoke() = onRetry?.invoke(msg) ?: Unit
}
