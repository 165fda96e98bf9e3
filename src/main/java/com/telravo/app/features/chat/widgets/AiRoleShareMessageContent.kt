/*
 * Holds one message and, when invoked during composition, draws it with AiRoleShareMessageItem; it
 * has a composable operator but implements no function type.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.AiRoleShareMessageItem

internal class AiRoleShareMessageContent(
    private val msg: MessageItemUI,
) {
    @Composable
    operator fun invoke() {
        AiRoleShareMessageItem(msg)
    }
}
