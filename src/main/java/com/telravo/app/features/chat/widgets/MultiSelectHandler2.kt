/*
 * Forwards each message to an optional multi-select callback; when the callback is null, calls do
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class MultiSelectHandler2(private val onMultiSelect: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(m: MessageItemUI) { onMultiSelect?.invoke(m) }
}
