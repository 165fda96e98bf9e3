/*
 * Binds one message to an optional share callback as a no-argument action that does nothing when
 * the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class CirclePostShareClickAction(
    private val onCirclePostShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        onCirclePostShareClick?.invoke(msg)
    }
}
