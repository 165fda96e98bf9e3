/*
 * Shows the records of a merged forward as a full-screen Voyager screen: a fixed white top bar
 * with a back arrow and the title, above a lazily built list with one row per MergeRecordItem.
 * Each row picks image, video or text content by checking which URL is non-blank. Taps on media
 * hand the URL to MediaPreviewController. The screen keeps no state of its own; title and items
 * come only from the constructor.
 */
package com.telravo.app.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.preview.MediaPreviewController

/**
 * 合并转发的聊天记录详情：逐条显示发送者与内容，图片 / 视频点开预览。
 */
class MessageRecordDetailScreen(
    private val title: String,
    private val items: List<MergeRecordItem>,
) : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is in scope, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // statusBarsPadding sits after the grey background, so the status bar area is painted grey
        // and the white bar starts just below it.
        Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F8)).statusBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(48.dp).background(Color.White), contentAlignment = Alignment.Center) {
                // Tapping the arrow pops this screen off the navigator stack.
                Text(
                    "‹",
                    fontSize = 26.sp,
                    color = Color(0xFF333333),
                    modifier = Modifier.align(Alignment.CenterStart).clickable { navigator.pop() }.padding(horizontal = 16.dp),
                )
                // Long titles are kept to one line and end in an ellipsis.
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color(0xFF1A1A1A), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // The index is unused and no keys are given, so rows are matched by position when
                // items change.
                itemsIndexed(items) { _, record -> RecordRow(record) }
            }
        }
    }
}

@Composable
private fun RecordRow(record: MergeRecordItem) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Coil loads the avatar; the grey circle shows while it loads or if the URL fails.
        AsyncImage(
            record.senderFaceUrl,
            contentDescription = record.senderNickname,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFE5E7EB)),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(record.senderNickname, fontSize = 12.sp, color = Color(0xFF9CA3AF))
            Spacer(Modifier.height(4.dp))
            // The order decides the content: a record with both an image and a video URL shows the
            // image, and text shows only when both URLs are blank.
            when {
                record.imageUrl.isNotBlank() -> AsyncImage(
                    record.imageUrl,
                    contentDescription = "图片",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(120.dp).clip(RoundedCornerShape(6.dp)).clickable { MediaPreviewController.showImage(record.imageUrl) },
                )
                record.videoUrl.isNotBlank() -> Box(
                    Modifier.size(120.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF1F2937)).clickable { MediaPreviewController.showVideo(record.videoUrl) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The snapshot is cropped to fill the 120dp tile under the play glyph; the
                    // dark background shows if it does not load.
                    AsyncImage(record.videoSnapshotUrl, contentDescription = "视频", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    Text("▶", fontSize = 20.sp, color = Color.White)
                }
                else -> Text(record.text, fontSize = 15.sp, color = Color(0xFF1A1A1A))
            }
        }
    }
}
