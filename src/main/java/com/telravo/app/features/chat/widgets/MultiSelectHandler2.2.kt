package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * Passes the message straight to onMultiSelect; nothing happens if it is null.
 */
internal class MultiSelectHandler2(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onMultiSelect?.invoke(it)
    }
}
