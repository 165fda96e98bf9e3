/*
 * Turns a nullable multi-select handler into a non-null (MessageItemUI) -> Unit callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 多选操作实现
 */
internal class MultiSelectAction2(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        // A null handler makes this call a no-op.
        onMultiSelect?.invoke(msg)
    }
}
