/*
 * Hands the message it receives to the revoke callback, and returns Unit without doing anything
 * when no callback was supplied.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareRevokeHandler(
    private val onRevoke: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onRevoke?.invoke(message) ?: Unit
}
