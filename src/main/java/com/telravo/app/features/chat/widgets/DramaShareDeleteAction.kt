/*
 * Forwards every message it is called with to the delete callback; a null callback makes each call
 * a no-op.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareDeleteAction(
    private val onDelete: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onDelete?.invoke(it)
        }
}
