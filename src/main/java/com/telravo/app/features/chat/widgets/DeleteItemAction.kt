/*
 * Turns an optional callback into a message function object that skips the call when the callback
 * is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 删除点击处理器。
 *
 */
internal class DeleteItemAction(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onDelete?.invoke(it)
    }
}
