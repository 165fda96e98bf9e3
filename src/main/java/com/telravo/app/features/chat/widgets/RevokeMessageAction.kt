/*
 * Adapts an optional revoke callback into a message function, and any call is ignored when the
 * callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class RevokeMessageAction(
    private val onRevoke: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onRevoke?.invoke(msg)
    }
}
