package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 多选操作实现
 */
internal class MultiSelectAction(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * A null callback turns this into a no-op; the message passes through unchanged.
     */
    override fun invoke(msg: MessageItemUI) {
        onMultiSelect?.invoke(msg)
    }
}
