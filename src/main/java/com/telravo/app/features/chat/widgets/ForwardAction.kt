/*
 * Wraps an optional callback as a message function; invocation passes the message through, or is a
 * no-op if null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 转发点击处理器。
 *
 */
internal class ForwardAction(
    private val onForward: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onForward?.invoke(it)
    }
}
