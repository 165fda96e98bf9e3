package com.telravo.app.features.airole.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/** Minimum voice recording length, in seconds. */
private const val VOICE_MIN_RECORD_SECONDS = 1L

@Composable
private fun TopOverlay(topPadding: Dp, onBack: () -> Unit) {
    // The caller's topPadding is added to a fixed 6.dp, so a topPadding of 24.dp puts the back
    // button 30.dp from the top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 6.dp + topPadding, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FeedIconButton(icon = Iconsax.Outline.ArrowLeft, contentDescription = "返回",
                onClick = onBack)
        }
    }
}

@Composable
internal fun EmptyState(embedded: Boolean) {
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // White text at reduced alpha assumes a dark backdrop behind the feed.
            Text(text = "还没有人发布角色",
                color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
            // When embedded, the hint points to the AI works entry under 我的 instead of the
            // top-right "+" that the non-embedded hint relies on.
            val hint = if (embedded) "去「我的」→ 更多服务 →「AI作品」"
            else "点右上角「+」，成为第一个"
            Text(text = hint,
                color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp,
                textAlign = TextAlign.Center)
        }
    }
}
