/*
 * Passes each message to an optional copy callback and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class CopyMessageHandler3(
    private val onCopy: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onCopy?.invoke(it)
    }
}
