package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 删除操作实现
 */
internal class DeleteAction(
    private val onDelete: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * Does nothing when no delete callback was supplied, rather than throwing.
     */
    override fun invoke(msg: MessageItemUI) {
        onDelete?.invoke(msg)
    }
}
