/*
 * Defines ChatShareCard, the shared layout for share-style message cards, and uses it for product
 * share messages. Each message-type composable maps its payload to a title, subtitle, image URL,
 * footer tag and accent color. ChatShareCard draws these in a fixed 240dp card, so a change to it
 * changes every card that calls it.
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

/**
 * 分享类卡片的统一外观：白底圆角，左侧封面，右侧标题 / 副标题，底部一行来源标签。
 */
@Composable
internal fun ChatShareCard(
    title: String,
    subtitle: String,
    imageUrl: String,
    tag: String,
    accent: Color = Color(0xFF6366F1),
    circleImage: Boolean = false,
) {
    // The fixed width keeps every share card the same size whatever the text length.
    Column(
        Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // circleImage switches the cover from an 8dp rounded square to a circle, as the
            // contact card uses.
            val shape = if (circleImage) CircleShape else RoundedCornerShape(8.dp)
            // The grey box acts as a placeholder. A blank URL skips the image, so only the grey
            // shape shows.
            Box(Modifier.size(56.dp).clip(shape).background(Color(0xFFE5E7EB))) {
                if (imageUrl.isNotBlank()) {
                    AsyncImage(imageUrl, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.size(56.dp))
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column whatever space the 56dp cover and 10dp spacer
            // leave. Long titles wrap to two lines and then ellipsize.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Color(0xFF1A1A2E), maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A blank subtitle removes both the text and its spacer, so the title sits alone.
                if (subtitle.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(subtitle, fontSize = 13.sp, color = accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // A 1dp divider separates the content row from the tag footer.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFF0F0F3)))
        Text(tag, fontSize = 11.sp, color = Color(0xFF9CA3AF), modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
}

/** 商品分享卡片（213）。 */
@Composable
fun ProductShareMessageItem(item: MessageItemUI) {
    // A message without productShareInfo draws nothing.
    val info = item.productShareInfo ?: return
    // The price is shown with a ¥ prefix, so "99.00" shows as "¥99.00". A blank price leaves no
    // subtitle, and a blank product name shows "商品".
    ChatShareCard(
        title = info.productName.ifBlank { "商品" },
        subtitle = if (info.productPrice.isNotBlank()) "¥${info.productPrice}" else "",
        imageUrl = info.productImage,
        tag = "商品",
        accent = Color(0xFFEF4444),
    )
}
