/*
 * Draws a video bubble sized from the video's reported width and height. The cover image is
 * cropped to fill the box. While uploading, a progress ring is shown; otherwise a play marker is
 * shown. A minutes:seconds badge sits in the bottom-right corner. When videoInfo is null, every
 * value falls back to zero or empty, so the bubble is a plain 150×200 dp dark box with the play
 * marker.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator

/** 视频消息：封面 + 居中播放标记 + 右下角时长；上传中显示进度。点击播放由气泡的点击处理。 */
@Composable
fun VideoMessageItem(item: MessageItemUI) {
    val info = item.videoInfo
    val w = info?.width ?: 0
    val h = info?.height ?: 0
    // Landscape or square videos are 200 dp wide with proportional height, so 1920×1080 gives
    // 200×112.5 dp. Portrait videos are 150 dp wide and their height is capped at 240, so
    // 1080×1920 gives 150×240 rather than 266.7. If either dimension is unknown, the box is
    // 150×200.
    val (bw, bh) = if (w > 0 && h > 0 && w >= h) 200.dp to (200f * h / w).dp else 150.dp to (if (w > 0 && h > 0) (150f * h / w).coerceAtMost(240f) else 200f).dp
    Box(Modifier.size(bw, bh).clip(RoundedCornerShape(10.dp)).background(Color(0xFF1F2937)), contentAlignment = Alignment.Center) {
        val cover = info?.coverModel.orEmpty()
        // A blank cover skips the image, leaving the dark background behind the play marker.
        if (cover.isNotBlank()) AsyncImage(cover, contentDescription = "视频", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The ring needs status 1 and a progress strictly between 0 and 100. At 0 or 100 the play
        // marker shows even while status is 1.
        if (item.status == 1 && item.uploadProgress in 1..99) {
            CircularProgressIndicator(progress = { item.uploadProgress / 100f }, color = Color.White, modifier = Modifier.size(36.dp))
        } else {
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                Text("▶", fontSize = 16.sp, color = Color.White)
            }
        }
        // duration is treated as whole seconds, so 125 renders as "2:05". Zero or missing hides
        // the badge.
        val sec = info?.duration ?: 0L
        if (sec > 0) {
            Text(
                "%d:%02d".format(sec / 60, sec % 60),
                fontSize = 11.sp,
                color = Color.White,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
            )
        }
    }
}
