/*
 * Renders the chat bubble for a merged chat-record message. The sender flag picks the bubble's
 * gradient or flat fill, which top corner stays square, and the text, muted and divider colours.
 * The body stacks a title row with a document icon, a thin divider, up to three one-line
 * sender-and-text previews, an optional total count, and a fixed footer label.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.document1

@Composable
fun MessageRecordItem(item: MessageItemUI) {
    val self = item.isSelf
    val bg = if (self) {
        Modifier.background(ChatTheme.SentBubble.gradientBrush)
    } else {
        Modifier.background(ChatTheme.ReceivedBubble.background)
    }
    // Corners left out of the constructor stay square: sent bubbles keep topEnd square and
    // received bubbles keep topStart square.
    val shape = if (self) {
        RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
    } else {
        RoundedCornerShape(topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
    }
    val foreground = if (self) ChatTheme.SentBubble.textColor else ChatTheme.ReceivedBubble.textColor
    val muted = if (self) Color.White.copy(alpha = 0.78f) else Color(0xFF999999)
    val divider = if (self) Color.White.copy(alpha = 0.20f) else Color(0xFFEEEEEE)

    // The clip comes before the background so the fill is painted inside the rounded shape; in the
    // other order the corners would be drawn square.
    Column(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .clip(shape)
            .then(bg)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Iconsax.Outline.document1,
                contentDescription = null,
                tint = foreground,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = item.text.ifBlank { "聊天记录" },
                color = foreground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(8.dp))
        // The divider is a fixed 230dp, which fits the 232dp of content space left by the 260dp
        // maximum width minus 14dp padding on each side.
        Spacer(
            modifier = Modifier
                .width(230.dp)
                .height(0.5.dp)
                .background(divider)
        )
        // Preview at most the first three merged messages
        val previews = item.mergeRecordItems.take(3)
        // With no merged items, the previews and the count are both skipped, so the divider is
        // followed directly by the footer.
        if (previews.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            previews.forEachIndexed { index, preview ->
                if (index > 0) Spacer(Modifier.height(4.dp))
                Text(
                    text = "${preview.senderNickname}: ${preview.text}",
                    color = muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The count appears only when previews were cut off: five merged items show three
            // previews and then a total of five, while exactly three show no count.
            if (item.mergeRecordItems.size > 3) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "共 ${item.mergeRecordItems.size} 条消息",
                    color = muted,
                    fontSize = 11.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(text = "聊天记录", color = muted, fontSize = 11.sp)
    }
}
