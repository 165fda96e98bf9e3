/*
 * Hands the message it receives to the revoke callback, and returns Unit without any effect when
 * no callback is set.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareRevokeHandler(
    private val onRevoke: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onRevoke?.invoke(message) ?: Unit
}
