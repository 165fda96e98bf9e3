/*
 * Renders a centred system-style line announcing a gift from one user to another, with the gift's
 * icon after it when one resolves. Names fall back to user IDs and the gift name falls back to
 * "礼物". The icon comes from GiftResourceManager, looked up by the payload's giftIcon value.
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
import com.telravo.app.features.gift.GiftResourceManager

/** 礼物通知卡片（204）：居中一行「A 送给 B 礼物 x N」。 */
@Composable
fun GiftNotificationCard(item: MessageItemUI) {
    // A message without giftNotificationInfo draws nothing.
    val info = item.giftNotificationInfo ?: return
    val sender = info.senderNickname.ifBlank { info.senderUserID }
    val receiver = info.receiverNickname.ifBlank { info.receiverUserID }
    // The lookup may give null or blank, and then the icon and its spacer are left out.
    val icon = GiftResourceManager.getGiftResource(info.giftIcon)
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x14000000)).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count suffix is added only when the count is above one: count 3 appends " x3",
            // while 1 or 0 adds nothing. The if-expression is the right operand of +, so the
            // suffix follows the gift name.
            Text(
                "$sender 送给 $receiver ${info.giftName.ifBlank { "礼物" }}" + if (info.count > 1) " x${info.count}" else "",
                fontSize = 12.sp,
                color = Color(0xFF6B7280),
            )
            if (!icon.isNullOrBlank()) {
                Spacer(Modifier.width(4.dp))
                AsyncImage(icon, contentDescription = info.giftName, modifier = Modifier.size(20.dp))
            }
        }
    }
}
