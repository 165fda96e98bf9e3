/*
 * Turns an optional revoke callback into a non-null message handler that does nothing when
 * onRevoke is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageRevokeAction(private val onRevoke: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onRevoke?.invoke(it)
    }
}
