/*
 * Holds one message and renders it with RedPacketMessageItem whenever Content is called.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.RedPacketMessageItem

internal class RedPacketMessageContent(private val msg: MessageItemUI) {
    /**
     * Content must run inside composition; it emits RedPacketMessageItem for the held message,
     * with no click handling added here.
     */
    @Composable
    fun Content() {
        RedPacketMessageItem(msg)
    }
}
