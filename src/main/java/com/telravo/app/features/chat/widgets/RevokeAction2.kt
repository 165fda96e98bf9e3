/*
 * Turns a nullable revoke handler into a non-null (MessageItemUI) -> Unit callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 撤回操作实现
 */
internal class RevokeAction2(
    private val onRevoke: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        // A null handler makes this a no-op.
        onRevoke?.invoke(msg)
    }
}
