/*
 * Passes each message to an optional delete callback and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DeleteMessageHandler2(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onDelete?.invoke(it)
    }
}
