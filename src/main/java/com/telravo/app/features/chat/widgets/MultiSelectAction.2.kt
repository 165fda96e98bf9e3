package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class MultiSelectAction(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * Forwards the invoked message to onMultiSelect, or does nothing if that handler is null.
     */
    override fun invoke(msg: MessageItemUI) {
        onMultiSelect?.invoke(msg)
    }
}
