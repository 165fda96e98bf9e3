/*
 * Renders one chat message's body as a composable function object, branching on msg.contentType to
 * a message_type widget or EmojiMessageBubble. Callers construct it with the message and a jump
 * callback, then invoke it inside composition, and each invocation reads contentType afresh.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.ImageMessageItem
import com.telravo.app.features.chat.widgets.message_type.QuoteMessageItem
import com.telravo.app.features.chat.widgets.message_type.TextMessageItem
import com.telravo.app.features.chat.widgets.message_type.VideoMessageItem
import com.telravo.app.features.chat.widgets.message_type.VoiceMessageItem

internal class MessageBodyContent(
    private val msg: MessageItemUI,
    private val jumpToOrigin: (String) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Pick the bubble body by the message's numeric content type
        when (msg.contentType) {
            // Both 101 and 106 render through TextMessageItem.
            101, 106 -> TextMessageItem(msg)
            115 -> EmojiMessageBubble(msg)
            102 -> ImageMessageItem(msg)
            103 -> VoiceMessageItem(msg)
            104 -> VideoMessageItem(msg)
            // Only the quote branch receives jumpToOrigin, so that callback has no effect for
            // other types; for example, contentType 102 renders ImageMessageItem and ignores it.
            202 -> QuoteMessageItem(msg, jumpToOrigin)
            // Any other content type renders nothing.
            else -> Unit
        }
    }
}
