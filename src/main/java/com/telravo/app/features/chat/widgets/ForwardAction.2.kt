package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 转发操作实现
 */
internal class ForwardAction(
    private val onForward: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * A null callback makes forward a no-op; the message comes from the caller.
     */
    override fun invoke(msg: MessageItemUI) {
        onForward?.invoke(msg)
    }
}
