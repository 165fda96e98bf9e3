/*
 * Binds one message to an optional callback, giving a no-argument action that passes the stored
 * message, or does nothing when null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 位置点击处理器。
 *
 */
internal class LocationClickAction(
    private val onLocationClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        onLocationClick?.invoke(msg)
    }
}
