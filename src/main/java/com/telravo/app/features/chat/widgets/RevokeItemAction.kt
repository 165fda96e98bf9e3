/*
 * Wraps an optional callback as a message function that forwards its argument, or skips the call
 * when null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 撤回点击处理器。
 *
 */
internal class RevokeItemAction(
    private val onRevoke: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onRevoke?.invoke(it)
    }
}
