/*
 * Binds one message to a nullable transfer handler, producing a no-argument click callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 转账点击操作实现
 */
internal class TransferClickAction(
    private val onTransferClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() {
        // When no handler was supplied, the click does nothing.
        onTransferClick?.invoke(msg)
    }
}
