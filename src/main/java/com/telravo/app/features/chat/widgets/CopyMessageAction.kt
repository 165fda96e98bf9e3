/*
 * Wraps an optional copy callback as a message function, so invoking it with a null callback does
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class CopyMessageAction(
    private val onCopy: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onCopy?.invoke(msg)
    }
}
