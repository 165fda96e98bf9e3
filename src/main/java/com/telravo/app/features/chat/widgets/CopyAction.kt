/*
 * Wraps an optional per-message callback as a function object; invoking it does nothing when the
 * callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 复制点击处理器。
 *
 */
internal class CopyAction(
    private val onCopy: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onCopy?.invoke(it)
    }
}
