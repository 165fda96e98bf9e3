/*
 * Binds one message to an optional callback, making a no-argument action that passes the stored
 * message, or does nothing when null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 红包点击处理器。
 *
 */
internal class RedPacketClickAction(
    private val onRedPacketClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        onRedPacketClick?.invoke(msg)
    }
}
