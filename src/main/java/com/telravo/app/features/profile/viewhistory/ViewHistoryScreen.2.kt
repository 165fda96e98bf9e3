package com.telravo.app.features.profile.viewhistory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.navigation.AppNavigator

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Eye

/**
 * With the default arguments, the bar shows only the back button and the title.
 */
@Composable
private fun ViewHistoryTopBar(
    showClear: Boolean = false,
    clearing: Boolean = false,
    onClearClick: () -> Unit = {},
) {
    // The background comes before statusBarsPadding, so white also fills the status bar inset. The
    // 48dp height applies below that inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .height(48.dp),
    ) {
        IconButton(
            onClick = { AppNavigator.pop() },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 4.dp)
                .size(40.dp),
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF222222),
            )
        }
        Text(
            text = "观看记录",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF111827),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (showClear) {
            // The first padding sits outside the click area and the second inside it, so the touch
            // target is larger than the text but stays 8dp off the edge. Clicks are disabled while
            // clearing, so a clear in progress cannot be started again.
            Text(
                text = if (clearing) "清空中…" else "清空",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .clickable(enabled = !clearing, onClick = onClearClick)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                color = if (clearing) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                fontSize = 14.sp,
            )
        }
    }
    // This function emits two siblings, so the divider sits under the bar only when the caller
    // stacks them, as a Column does.
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFF3F4F6)))
}

@Composable
private fun ViewHistoryEmptyState(onRefresh: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 100.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Iconsax.Outline.Eye,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(0xFFD1D5DB),
        )
        Spacer(Modifier.height(12.dp))
        Text(text = "暂无观看记录", color = Color(0xFF9CA3AF), fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(text = "浏览荟音圈帖子后将出现在这里", color = Color(0xFFD1D5DB), fontSize = 12.sp)
    }
}
