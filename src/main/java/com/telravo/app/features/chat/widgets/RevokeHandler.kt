/*
 * Forwards each message to an optional revoke callback; when the callback is null, calls do
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class RevokeHandler(private val onRevoke: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(m: MessageItemUI) { onRevoke?.invoke(m) }
}
