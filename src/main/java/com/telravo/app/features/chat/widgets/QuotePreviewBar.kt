/*
 * Builds the one-line quote preview shown above the input. The line is the sender's nickname
 * followed by a summary chosen from the quoted message's content type, and a close mark calls
 * onClose.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.chat.MessageContentType
import com.telravo.app.features.chat.MessageItemUI

/** 输入框上方的引用预览：「昵称：摘要」，右侧 ✕ 取消引用。 */
@Composable
fun QuotePreviewBar(message: MessageItemUI, onClose: () -> Unit) {
    // Types 102, 103, 104, LOCATION and 115 get a bracketed label instead of their body. Any other
    // type, plain text included, shows message.text as it is.
    val summary = when (message.contentType) {
        102 -> "[图片]"
        103 -> "[语音]"
        104 -> "[视频]"
        MessageContentType.LOCATION -> "[位置]"
        115 -> "[表情]"
        else -> message.text
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF3F4F6))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank sender nickname is replaced with "引用". The weight gives this text the row's free
        // width and lets it ellipsize, so the close mark stays visible.
        Text(
            "${message.senderNickname.ifBlank { "引用" }}：$summary",
            fontSize = 12.sp,
            color = Color(0xFF6B7280),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Only this mark is clickable; tapping elsewhere on the bar does nothing.
        Text("✕", fontSize = 14.sp, color = Color(0xFF9CA3AF), modifier = Modifier.clickable(onClick = onClose).padding(start = 8.dp))
    }
}
