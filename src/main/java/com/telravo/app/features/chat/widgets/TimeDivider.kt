/*
 * Draws a centered time label between chat messages: an outer full-width box adds vertical spacing
 * and centers an inner rounded pill whose colors come from ChatTheme.TimeDivider.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme

@Composable
fun TimeDivider(time: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.background(ChatTheme.TimeDivider.background, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart // 让文本对齐到容器左上
        ) {
            // The time string is shown exactly as passed in, with no formatting here, and the
            // pill's size follows the text plus its 12 by 4 dp padding.
            Text(time, color = ChatTheme.TimeDivider.textColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
        }
    }
}
