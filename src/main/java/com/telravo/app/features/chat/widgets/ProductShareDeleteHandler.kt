/*
 * Turns a nullable delete callback into a plain function of the message; when the callback is
 * null, every call just returns Unit.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareDeleteHandler(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onDelete?.invoke(message) ?: Unit
}
