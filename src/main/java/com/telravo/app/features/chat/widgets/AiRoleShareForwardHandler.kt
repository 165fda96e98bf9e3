/*
 * Passes each message it is called with to the forward callback; with no callback set, the call
 * just returns Unit.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareForwardHandler(
    private val onForward: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onForward?.invoke(message) ?: Unit
}
