/*
 * Binds one message to a non-null broadcast-click callback, producing a no-argument handler that
 * passes that same message on every call.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class SystemBroadcastClick(
    private val onSystemBroadcastClick: (MessageItemUI) -> Unit,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() {
        onSystemBroadcastClick.invoke(msg)
    }
}
