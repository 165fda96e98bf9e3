/*
 * Turns a nullable delete callback into a plain function of the message; a null callback makes
 * every call a no-op.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareDeleteHandler(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onDelete?.invoke(message) ?: Unit
}
