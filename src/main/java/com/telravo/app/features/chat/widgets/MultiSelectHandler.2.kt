package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * Relays the message to onMultiSelect; a null callback means nothing happens.
 */
internal class MultiSelectHandler(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onMultiSelect?.invoke(it)
    }
}
