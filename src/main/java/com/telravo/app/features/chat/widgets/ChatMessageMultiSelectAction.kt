/*
 * Turns an optional multi-select callback into a non-null message handler that does nothing when
 * onMultiSelect is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageMultiSelectAction(private val onMultiSelect: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onMultiSelect?.invoke(it)
    }
}
