/*
 * Renders a centered, small notice row for a chat message, painting one keyword red and the rest
 * of the text grey. The styled string is built once per distinct text value and reused across
 * recompositions.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.chat.MessageItemUI

@Composable
fun RedPacketClaimNotifyItem(item: MessageItemUI) {
    val text = item.text
    // Keyed on the text, so the string is rebuilt only when the message text changes.
    val annotated = remember(text) {
        buildAnnotatedString {
            // Highlight the first occurrence of "红包"; the rest stays grey
            val start = text.indexOf("红包")
            if (start >= 0) {
                withStyle(SpanStyle(color = Color(0xFF888888))) {
                    append(text.substring(0, start))
                }
                withStyle(SpanStyle(color = Color(0xFFF44336))) {
                    append("红包")
                }
                // The 2 is the keyword's length. For "A领取了红包" (length 6), start is 4, and 4 + 2
                // equals the length, so no trailing grey span is added.
                if (start + 2 < text.length) {
                    withStyle(SpanStyle(color = Color(0xFF888888))) {
                        append(text.substring(start + 2))
                    }
                }
            } else {
                // An absent keyword or empty text yields a single grey span.
                withStyle(SpanStyle(color = Color(0xFF888888))) {
                    append(text)
                }
            }
        }
    }
    // Full width plus center alignment keeps the notice centered in the chat row whatever its
    // length.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = annotated,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
