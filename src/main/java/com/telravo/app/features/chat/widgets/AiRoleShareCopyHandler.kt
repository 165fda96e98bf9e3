/*
 * Forwards each message it receives to the copy callback; when that callback is null, the call
 * returns Unit.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareCopyHandler(
    private val onCopy: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onCopy?.invoke(message) ?: Unit
}
