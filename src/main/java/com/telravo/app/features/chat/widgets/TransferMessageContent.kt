/*
 * Captures one message as a parameterless composable lambda; invoking it within a composition
 * renders the message through TransferMessageItem.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.TransferMessageItem

/**
 * 转账消息内容实现
 */
internal class TransferMessageContent(
    private val msg: MessageItemUI
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TransferMessageItem(msg)
    }
}
