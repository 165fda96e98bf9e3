/*
 * Passes each message to an optional revoke callback and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class RevokeMessageHandler2(
    private val onRevoke: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onRevoke?.invoke(it)
    }
}
