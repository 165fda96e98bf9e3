/*
 * Holds one message so that calling this no-argument function passes it to the retry callback; a
 * null callback is skipped.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareRetryAction(
    private val onRetry: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {

    override fun invoke() {
                    onRetry?.invoke(msg)
                }
}
