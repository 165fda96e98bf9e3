/*
 * Captures one message as a parameterless composable lambda; invoking it within a composition
 * renders the message through MessageRecordItem.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.MessageRecordItem

/**
 * 消息记录消息内容实现
 */
internal class MessageRecordContent(
    private val msg: MessageItemUI
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MessageRecordItem(msg)
    }
}
