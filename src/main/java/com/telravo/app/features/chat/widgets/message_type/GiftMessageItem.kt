/*
 * Renders a gift message as a centered, rounded bubble showing who gave what, with an optional
 * small gift icon after the text. When the message has no gift data, it falls back to the
 * notification layout. The text is built from giftInfo fields, and blank fields get placeholder
 * wording. A non-blank icon key is resolved through GiftResourceManager and the result is loaded
 * asynchronously by Coil's AsyncImage.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.gift.GiftResourceManager

/**
 * 礼物消息组件
 * 显示礼物赠送信息
 *
 * 显示逻辑：
 * - 单聊：你送给 B 礼物名 x数量 / A 送给你 礼物名 x数量
 * - 群聊：A 送给 B 礼物名 x数量
 *
 * 无礼物信息时按通知消息显示。
 *
 * @param item 消息UI数据
 */
@Composable
fun GiftMessageItem(
    item: MessageItemUI
) {
    val giftInfo = item.giftInfo

    // Without giftInfo, the whole item is handed to NotificationMessageItem and nothing below
    // runs, so later code can treat giftInfo as non-null.
    if (giftInfo == null) {
        NotificationMessageItem(item)
        return
    }

    // 获取发送者和接收者昵称
    val senderName = giftInfo.senderNickname.ifBlank { "某人" }
    // ifBlank also catches whitespace-only nicknames, so "  " becomes "某人", the same as an empty
    // string.
    val receiverName = giftInfo.receiverNickname.ifBlank { "某人" }

    // 数量显示
    val countText = if (giftInfo.count > 1) " x${giftInfo.count}" else ""

    // 判断是单聊还是群聊
    val displayText = if (item.isGroup) {
        // 群聊：A 送给 B 礼物名 x数量
        "$senderName 送给 $receiverName"
    } else {
        // 单聊：你送给 B / A 送给你
        if (item.isSelf) {
            "你送给 $receiverName"
        } else {
            "$senderName 送给你"
        }
    }

    // The fallback name is also used as the image's content description.
    val giftName = giftInfo.giftName.ifBlank { "礼物" }

    // 获取礼物图标资源
    val giftIconUri = giftInfo.giftIcon.takeIf { it.isNotBlank() }?.let { icon ->
        GiftResourceManager.getGiftResource(icon)
    }

    // The full-width box with centered content keeps the bubble in the middle of the list,
    // whichever side sent the message.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // Clipping comes before background so the fill follows the 12dp corners. With count 3 the
        // text reads like "A 送给 B 礼物 x3", while a count of 1 or less adds no suffix.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(ChatTheme.NotificationBubble.background)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 文字内容
            Text(
                text = "$displayText $giftName$countText",
                color = Color.White,
                fontSize = 12.sp
            )

            // 礼物图标
            if (giftIconUri != null) {
                // When the icon key is blank, no URI is resolved, so both the spacer and the image
                // are skipped and the text sits alone.
                Spacer(modifier = Modifier.width(6.dp))
                // Fit scaling in a fixed 20dp square shows the whole icon without cropping.
                AsyncImage(
                    model = giftIconUri,
                    contentDescription = giftName,
                    modifier = Modifier
                        .size(20.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
