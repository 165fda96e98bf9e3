/*
 * Draws an emoji message as a bare 120dp image of msg.emojiUrl, with no bubble.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.telravo.app.features.chat.MessageItemUI

/** 表情包消息（115）：无气泡，直接显示表情图，加载失败时显示文字占位。 */
@Composable
fun EmojiMessageBubble(msg: MessageItemUI) {
    // The error slot takes a composable, so a failed load shows EmojiFallbackText; Fit keeps the
    // whole image inside the box.
    SubcomposeAsyncImage(
        model = msg.emojiUrl,
        contentDescription = "[表情]",
        contentScale = ContentScale.Fit,
        modifier = Modifier.size(120.dp),
        error = { EmojiFallbackText() },
    )
}
