package com.telravo.app.features.aivoice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val AI_NAME = "小荟"

private fun statusText(s: AiVoiceUiState): String = when (s.state) {
    AiVoiceState.IDLE -> "温柔松弛的陪伴聊天对象\n想聊什么都可以"
    AiVoiceState.CONNECTING -> "正在接通…"
    AiVoiceState.CONNECTED ->
        if (s.noVoiceHint) "对面好像没出声，可以挂断重试"
        else ""
    AiVoiceState.ENDED -> when (s.endReason) {
        "agent_left" -> "对方已离开"
        "busy" -> "你正在通话中，请先结束当前通话"
        "start_fail" -> s.errorMsg.ifBlank { "连接失败，请稍后重试" }
        "no_permission" -> "没有麦克风权限，无法开始聊天"
        else -> "通话已结束"
    }
}

// ============== 聊天气泡列表 ==============

@Composable
private fun BubbleList(bubbles: List<AiVoiceBubble>, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    // 滚动到底
    LaunchedEffect(bubbles.size, bubbles.lastOrNull()?.text) {
        // Keyed on the last bubble's text too, so a bubble whose text grows in place still scrolls
        // to the bottom. The empty check avoids scrolling to index -1.
        if (bubbles.isNotEmpty()) listState.animateScrollToItem(bubbles.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier.padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Ids must be unique, because LazyColumn throws on duplicate keys.
        items(bubbles, key = { it.id }) { bubble ->
            BubbleItem(bubble)
        }
    }
}

@Composable
private fun BubbleItem(bubble: AiVoiceBubble) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Bubbles take at most 78% of the row, e.g. 280.8dp on a 360dp-wide screen.
        val maxW = maxWidth * 0.78f
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (bubble.fromUser) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .widthIn(max = maxW)
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp, topEnd = 16.dp,
                            bottomStart = if (bubble.fromUser) 16.dp else 4.dp,
                            bottomEnd = if (bubble.fromUser) 4.dp else 16.dp
                        )
                    )
                    .background(
                        if (bubble.fromUser)
                            Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFF9B7BFF)))
                        else
                            Brush.linearGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.13f),
                                    Color.White.copy(alpha = 0.13f)
                                )
                            )
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text(
                    text = bubble.text,
                    color = Color.White.copy(alpha = if (bubble.definite) 0.95f else 0.7f),
                    fontSize = 15.sp,
                    lineHeight = 21.sp
                )
            }
        }
    }
}
