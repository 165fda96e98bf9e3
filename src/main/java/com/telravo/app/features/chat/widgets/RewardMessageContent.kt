/*
 * Composable function object that always renders its stored message through RewardMessageItem,
 * with no content-type branching, unlike MessageBodyContent.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.RewardMessageItem

internal class RewardMessageContent(
    private val msg: MessageItemUI
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // RewardMessageItem itself checks msg.
        RewardMessageItem(msg)
    }
}
