/*
 * Forwards each message to an optional copy callback; when the callback is null, calls do nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class CopyHandler(private val onCopy: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(m: MessageItemUI) { onCopy?.invoke(m) }
}
