/*
 * Calls the forward callback with each message it receives, or does nothing if no callback was
 * supplied.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareForwardAction(
    private val onForward: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onForward?.invoke(it)
        }
}
