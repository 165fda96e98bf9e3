/*
 * Implements the composable function type for one message, so it can stand in for a composable
 * lambda; invoking it draws ProductShareMessageItem for that message.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.ProductShareMessageItem

internal class ProductShareMessageItemContent(
    private val msg: MessageItemUI,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
                ProductShareMessageItem(msg)
            }
}
