/*
 * Forwards the message to the multi-select callback as a one-argument function, and does nothing
 * if the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareMultiSelectAction(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onMultiSelect?.invoke(it)
        }
}
