/*
 * Adapts an optional delete callback into a (MessageItemUI) -> Unit, where a null callback turns
 * every call into a no-op.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DeleteMessageAction(
    private val onDelete: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onDelete?.invoke(msg)
    }
}
