/*
 * Binds one message to a nullable contact-card handler, producing a no-argument click callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 名片点击操作实现
 */
internal class ContactCardClickAction(
    private val onContactCardClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() {
        // When no handler was supplied, the click does nothing.
        onContactCardClick?.invoke(msg)
    }
}
