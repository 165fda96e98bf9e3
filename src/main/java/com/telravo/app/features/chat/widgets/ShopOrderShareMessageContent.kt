/*
 * Holds one message and draws it with ShopOrderShareMessageItem when invoked during composition;
 * it has a composable operator but implements no function type.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.ShopOrderShareMessageItem

internal class ShopOrderShareMessageContent(
    private val msg: MessageItemUI,
) {
    @Composable
    operator fun invoke() {
        ShopOrderShareMessageItem(msg)
    }
}
