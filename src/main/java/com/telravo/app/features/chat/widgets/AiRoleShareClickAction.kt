/*
 * Ties one message to a nullable click callback, so calling this with no arguments hands that
 * message over, or does nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareClickAction(
    private val onAiRoleShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : Function0<Unit> {
    override operator fun invoke() = onAiRoleShareClick?.invoke(msg) ?: Unit
}
