/*
 * Captures a message so that calling this no-argument function passes it to the click callback;
 * the call is skipped when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareClickAction(
    private val onDramaShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {

    override fun invoke() {
                    onDramaShareClick?.invoke(msg)
                }
}
