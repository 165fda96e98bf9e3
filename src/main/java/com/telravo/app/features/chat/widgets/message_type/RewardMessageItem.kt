/*
 * Draws the group reward card for a chat message, and draws nothing when the message has no
 * rewardInfo. A coloured block shows the amount and the remark, with 打赏 as the fallback when the
 * remark is blank. Below it, a white footer names the receiver. Both lines of text are white on
 * the coloured block, and the remark is cut to one line with an ellipsis.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.MessageItemUI

/** 群打赏卡片（209）：打赏人 → 接收人，金额与留言。 */
@Composable
fun RewardMessageItem(item: MessageItemUI) {
    // Returning here emits no composable, so a message without reward data adds nothing to the
    // bubble.
    val info = item.rewardInfo ?: return
    Column(Modifier.width(220.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFD4786B))) {
        Column(Modifier.padding(14.dp)) {
            // The amount is divided by 100 and printed with two decimals, so 1234 shows as ¥12.34
            // and 5 shows as ¥0.05.
            Text("¥%.2f".format(info.amount / 100.0), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            Spacer(Modifier.height(4.dp))
            Text(info.remark.ifBlank { "打赏" }, fontSize = 13.sp, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 6.dp)) {
            // The receiver label falls back from nickname to user ID. If both are blank, the
            // footer reads only 打赏, with no 给 part.
            val to = info.receiverNickname.ifBlank { info.receiverUserID }
            Text(if (to.isNotBlank()) "打赏 · 给 $to" else "打赏", fontSize = 11.sp, color = Color(0xFF9CA3AF))
        }
    }
}
