/*
 * Passes the received message to the revoke callback when one is set; otherwise the call has no
 * effect.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareRevokeAction(
    private val onRevoke: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onRevoke?.invoke(it)
        }
}
