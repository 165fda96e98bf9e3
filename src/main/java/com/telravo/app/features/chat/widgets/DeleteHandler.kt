/*
 * Forwards each message to an optional delete callback; when the callback is null, calls do
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DeleteHandler(private val onDelete: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(m: MessageItemUI) { onDelete?.invoke(m) }
}
