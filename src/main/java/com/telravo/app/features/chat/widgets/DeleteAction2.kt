/*
 * Turns a nullable delete handler into a non-null (MessageItemUI) -> Unit callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 删除操作实现
 */
internal class DeleteAction2(
    private val onDelete: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        // A null handler makes this a no-op.
        onDelete?.invoke(msg)
    }
}
