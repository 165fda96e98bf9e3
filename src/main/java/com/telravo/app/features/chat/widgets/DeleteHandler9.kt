/*
 * Adapts a nullable delete callback into a non-null function that does nothing when absent.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DeleteHandler9(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onDelete?.invoke(message) ?: Unit
}
