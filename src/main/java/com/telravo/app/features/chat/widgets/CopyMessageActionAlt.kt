/*
 * Forwards each message to an optional copy callback, the same shape as CopyMessageAction, and is
 * a no-op when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class CopyMessageActionAlt(
    private val onCopy: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onCopy?.invoke(msg)
    }
}
