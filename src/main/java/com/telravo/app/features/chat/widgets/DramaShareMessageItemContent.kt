/*
 * Implements the composable function type for one message, so it can go wherever a composable
 * lambda is expected; invoking it draws DramaShareMessageItem for that message.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.DramaShareMessageItem

internal class DramaShareMessageItemContent(
    private val msg: MessageItemUI,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
                DramaShareMessageItem(msg)
            }
}
