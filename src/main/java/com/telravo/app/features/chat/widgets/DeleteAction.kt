/*
 * Adapts an optional callback into a message function; a null callback makes each invocation a
 * no-op.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 删除点击处理器。
 *
 */
internal class DeleteAction(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onDelete?.invoke(it)
    }
}
