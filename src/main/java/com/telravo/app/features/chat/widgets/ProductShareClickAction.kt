/*
 * Captures a message so that calling this no-argument function passes it to the product click
 * callback, unless that callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareClickAction(
    private val onProductShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {

    override fun invoke() {
                    onProductShareClick?.invoke(msg)
                }
}
