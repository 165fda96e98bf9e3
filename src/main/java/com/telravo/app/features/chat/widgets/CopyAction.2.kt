package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 复制操作实现
 */
internal class CopyAction(
    private val onCopy: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * A null callback makes copy a no-op; the message passes through unchanged.
     */
    override fun invoke(msg: MessageItemUI) {
        onCopy?.invoke(msg)
    }
}
