package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 撤回操作实现
 */
internal class RevokeAction(
    private val onRevoke: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * A null callback means the revoke request is silently ignored.
     */
    override fun invoke(msg: MessageItemUI) {
        onRevoke?.invoke(msg)
    }
}
