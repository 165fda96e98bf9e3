/*
 * Draws a chat message as a small centered notice pill instead of a sender bubble.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI

/**
 * Only item.text is read; other MessageItemUI fields never show here.
 */
@Composable
fun NotificationMessageItem(item: MessageItemUI) {
    // Full width with Center alignment keeps the pill mid-row for any text length.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // Clip precedes background so the fill takes the rounded shape, and padding follows so the
        // inset lies inside the coloured area.
        Text(
            text = item.text,
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(ChatTheme.NotificationBubble.background)
                .padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}
