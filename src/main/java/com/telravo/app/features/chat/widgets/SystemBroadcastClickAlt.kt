/*
 * Works like SystemBroadcastClick: it binds one message to a required callback and passes that
 * message to it each time it is invoked.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class SystemBroadcastClickAlt(
    private val onSystemBroadcastClick: (MessageItemUI) -> Unit,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() {
        onSystemBroadcastClick.invoke(msg)
    }
}
