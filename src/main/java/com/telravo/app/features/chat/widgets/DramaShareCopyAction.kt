/*
 * Implements the one-argument function type by handing each message to the copy callback, if one
 * is set.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareCopyAction(
    private val onCopy: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onCopy?.invoke(it)
        }
}
