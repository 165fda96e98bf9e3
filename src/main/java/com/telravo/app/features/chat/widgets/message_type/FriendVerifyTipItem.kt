/*
 * Shows a chat tip as a centered pill bubble holding item.text, optionally followed by a tappable,
 * link-colored action for sending a friend verification. The action is drawn only when
 * onSendVerify is non-null, and tapping it just calls that callback, so the caller decides what
 * sending does. The composable holds no state of its own.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI

/**
 * 关系建立提醒项
 */
@Composable
fun FriendVerifyTipItem(
  item: MessageItemUI, 
  onSendVerify: (() -> Unit)? = null
) {
    // Filling the width and centering children horizontally keeps the bubble and button centered
    // whatever their text width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping before background makes the fill follow the rounded shape, and padding after
        // background puts the spacing inside the bubble.
        Text(
            text = item.text,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp)) // 圆角胶囊背景
                .background(ChatTheme.NotificationBubble.background)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        
        // 提供了回调时，展示“发送好友验证”按钮
        if (onSendVerify != null) {
            // Clip before clickable confines the touch ripple to the rounded shape, and padding
            // after clickable makes the padded area tappable too.
            Text(
                text = "发送好友验证",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onSendVerify() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color(0xFF2563EB),
                fontSize = 13.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
        }
    }
}
