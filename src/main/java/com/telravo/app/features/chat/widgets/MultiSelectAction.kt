/*
 * Adapts an optional callback into a function taking a message; with a null callback each
 * invocation does nothing at all.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 多选点击处理器。
 *
 */
internal class MultiSelectAction(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onMultiSelect?.invoke(it)
    }
}
