/*
 * Renders a location bubble from item.locationInfo: the address as a heading above a 110dp map
 * area. A decoded base64 preview, when there is one, takes precedence over loading mapURL.
 */
package com.telravo.app.features.chat.location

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.Image
import android.graphics.BitmapFactory
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** 位置消息：地名 + 静态地图（优先本地 base64 预览，其次地图 URL）。 */
@OptIn(ExperimentalEncodingApi::class)
@Composable
fun LocationMessageItem(item: MessageItemUI) {
    // Without locationInfo, the composable emits nothing.
    val info = item.locationInfo ?: return
    // Keyed on previewBase64, so decoding reruns only when that string changes. Invalid base64 is
    // caught by runCatching, and bytes BitmapFactory cannot decode give null; either way preview
    // is null.
    val preview = remember(info.previewBase64) {
        runCatching { Base64.decode(info.previewBase64) }.getOrNull()
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    Column(Modifier.width(230.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)) {
        // A blank address falls back to the label "位置", shown on at most two lines.
        Text(
            info.address.ifBlank { "位置" },
            fontSize = 14.sp,
            color = Color(0xFF1A1A2E),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
        Box(Modifier.fillMaxWidth().height(110.dp).background(Color(0xFFE5E7EB))) {
            // With neither a preview nor a mapURL, the box stays an empty grey placeholder.
            when {
                preview != null -> Image(preview, contentDescription = info.address, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                info.mapURL.isNotBlank() -> AsyncImage(info.mapURL, contentDescription = info.address, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
