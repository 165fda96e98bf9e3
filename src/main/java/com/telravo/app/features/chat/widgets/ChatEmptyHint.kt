/*
 * Renders the placeholder for a chat with no messages. It shows a circular 56dp avatar holding the
 * first character of showName, with a one-line prompt that includes the name beneath it. All
 * colors come from ChatTheme, so changing the avatar or top-bar theme values restyles this hint as
 * well.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme

@Composable
fun ChatEmptyHint(showName: String) {
    // Filling the whole area and centering its content places the avatar-and-prompt group in the
    // middle of the empty chat pane.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape).background(ChatTheme.Avatar.otherBg),
                contentAlignment = Alignment.Center
            ) {
                // Only the first character of showName is drawn, so "Ann" shows "A". An empty name
                // makes firstOrNull return null, and "?" is shown instead.
                Text(
                    showName.firstOrNull()?.toString() ?: "?",
                    color = ChatTheme.Avatar.textColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "和 $showName 开始聊天吧",
                color = ChatTheme.TopBar.statusText,
                fontSize = 13.sp
            )
        }
    }
}
