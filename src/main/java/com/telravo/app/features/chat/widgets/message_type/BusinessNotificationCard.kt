/*
 * Renders a notification card for a message. The notification payload is mapped to a title, a
 * summary of up to two lines and an optional avatar, and the card shows these above the formatted
 * send time. A tap goes to onClick when the caller supplies one; otherwise onNotificationClick
 * receives the whole message.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import com.telravo.app.features.chat.ChatTimeFormatter

/**
 * 业务通知卡片（2001）：按通知 key 给出标题与摘要。
 * [onClick] 不为空时整卡可点（资讯类通知），否则点击交给 [onNotificationClick]。
 */
@Composable
fun BusinessNotificationCard(
    item: MessageItemUI,
    onClick: (() -> Unit)?,
    onNotificationClick: (MessageItemUI) -> Unit,
) {
    // A message without businessNotificationInfo draws nothing at all.
    val info = item.businessNotificationInfo ?: return
    // The branches are tried in order and the first match wins, so a payload with both a gift name
    // and a transfer id shows as a gift. Money fields are divided by 100 and printed with two
    // decimals: transferAmount 1250 becomes "收到转账 ¥12.50". The recharge and fallback branches pass
    // an empty avatar, which hides the image.
    val (title, summary, avatar) = when {
        info.giftName.isNotBlank() -> Triple("收到礼物", "${info.senderName} 送给你 ${info.giftName}", info.senderAvatar)
        info.followerUserID.isNotBlank() -> Triple("新的关注", "${info.followerName} 关注了你", info.followerAvatar)
        info.transferId > 0 -> Triple("转账通知", "收到转账 ¥%.2f".format(info.transferAmount / 100.0), info.senderAvatar)
        info.redPacketBatchId > 0 -> Triple("红包通知", info.redPacketBlessing.ifBlank { "收到红包" }, info.senderAvatar)
        info.rewardId > 0 -> Triple("打赏通知", "收到打赏 ¥%.2f".format(info.rewardAmount / 100.0), info.senderAvatar)
        info.rechargeAmount > 0 -> Triple("充值成功", "到账 ${info.rechargeCoins} 金币", "")
        else -> Triple("通知", item.text, "")
    }
    // The choice is made at tap time, so a card with a non-null onClick never calls
    // onNotificationClick.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { if (onClick != null) onClick() else onNotificationClick(item) }
            .padding(14.dp)
    ) {
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Color(0xFF1A1A2E))
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar and its spacer appear only for a non-blank URL; otherwise the summary
            // starts at the left edge.
            if (avatar.isNotBlank()) {
                AsyncImage(avatar, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(32.dp).clip(CircleShape))
                Spacer(Modifier.width(8.dp))
            }
            // A summary longer than two lines is cut with an ellipsis.
            Text(summary, fontSize = 13.sp, color = Color(0xFF4B5563), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(6.dp))
        Text(ChatTimeFormatter.format(item.sendTime), fontSize = 11.sp, color = Color(0xFF9CA3AF))
    }
}
