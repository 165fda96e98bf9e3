/*
 * Forwards each message to an optional forward callback; when the callback is null, calls do
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ForwardHandler(private val onForward: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(m: MessageItemUI) { onForward?.invoke(m) }
}
