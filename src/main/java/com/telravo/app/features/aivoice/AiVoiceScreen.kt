/*
 * Renders the AI voice call page as a view of the shared AiVoiceCallManager state, so every
 * emission redraws the avatar, status line, subtitle bubbles, bottom action and timer chip. User
 * actions only call into the manager (start, hangup, reset), and the new state flows back through
 * collectAsState. When the call reaches ENDED, a flag arms a delayed exit that resets the manager
 * and pops the page, but only for a normal end. Leaving the composition hangs up any call that is
 * still connecting or connected, and then always resets.
 */
package com.telravo.app.features.aivoice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.aivoice.components.AiAvatar
import com.telravo.app.features.aivoice.components.CallHangupPill
import com.telravo.app.features.aivoice.components.CallTimerChip
import com.telravo.app.features.aivoice.components.MicWaveIndicator
import com.telravo.app.features.aivoice.components.PrimaryActionButton
import com.telravo.app.features.aivoice.components.TopBar
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip

/**
 * AI 语音通话页面。
 *
 *   - 字幕区一旦有内容就一直展示
 *   - 通话计时、波动动画跟随 `state.state` 变化
 *   - 底部按钮跟通话状态切换（IDLE/ENDED → 开始聊天 / 重新开始；其余状态 → 挂断按钮）
 */
internal class AiVoiceScreen(
    private val roleId: String = "",
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Every emission of the manager's state flow triggers a recomposition, and every section
        // below reads this single snapshot.
        val state by AiVoiceCallManager.state.collectAsState()
        // This flag survives recompositions but is lost when the screen leaves composition. Only
        // the start button clears it, which lets a later ENDED re-arm the exit.
        var autoDismissed by remember { mutableStateOf(false) }

        /**
         * 【自动退出逻辑】
         *
         * 通话结束且属于正常结束时，停留 1.5s 让用户看到提示语，再重置并返回上一页。
         */
        LaunchedEffect(autoDismissed, state.endReason) {
            // The effect is keyed on both values, so a change to endReason during the delay
            // cancels the running coroutine and restarts this check.
            if (!autoDismissed) return@LaunchedEffect
            // Any end that isNormalCallEnd rejects keeps the page open, so statusText can show the
            // reason and the user can restart.
            if (!isNormalCallEnd(state.endReason)) return@LaunchedEffect
            // The delay is cancelled if a key changes or the screen is disposed, and in that case
            // neither reset nor pop runs.
            delay(1500)
            AiVoiceCallManager.reset()
            AppNavigator.pop()
        }

        // 状态维度：ENDED 时标记已结束
        LaunchedEffect(state.state) {
            // The effect runs when state.state changes. Only entering ENDED sets the flag, and
            // nothing here clears it again.
            if (state.state == AiVoiceState.ENDED) {
                // 触发上方 LaunchedEffect，它会根据 endReason 决定是否 1.5s 后退出
                autoDismissed = true
            }
        }

        // Screen 销毁兜底：通话未结束就关页 → 自动挂断，随后重置状态
        DisposableEffect(Unit) {
            onDispose {
                // The state is read from .value because onDispose runs outside composition, and
                // the collected snapshot above may be stale.
                val cur = AiVoiceCallManager.state.value
                // Hangup is limited to the two live states, while the reset below runs on every
                // disposal, whatever the state was.
                if (cur.state == AiVoiceState.CONNECTED || cur.state == AiVoiceState.CONNECTING) {
                    if (AppConfig.App.debug) {
                        println("🟢 [AiVoiceScreen] 页面销毁时仍在通话，自动挂断")
                    }
                    AiVoiceCallManager.hangup()
                }
                AiVoiceCallManager.reset()
            }
        }

        val density = LocalDensity.current
        // The status bar height is used twice: as the column's top padding and as the base offset
        // of the timer chip.
        val statusBarTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // 直接以"字幕区有无内容"决定头像样式（一旦有历史就一直紧凑显示）
        val hasSubtitle = state.bubbles.isNotEmpty()
        // A role name that is empty or only whitespace falls back to a fixed display name.
        val roleName = state.roleName.ifBlank { "小荟" }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF1B1035), Color(0xFF2A1758), Color(0xFF120B24)),
                    ),
                ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = statusBarTopDp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The back action runs hangup, reset, then pop in that order, whatever the current
                // call state is.
                TopBar(
                    {
                        // 返回：挂断并重置后出栈
                        AiVoiceCallManager.hangup()
                        AiVoiceCallManager.reset()
                        navigator.pop()
                    },
                    "AI 语陪",
                )
                // With no subtitles, this weighted spacer and the one in the else branch below
                // split the free height equally, which centres the avatar block vertically.
                if (!hasSubtitle) Spacer(modifier = Modifier.weight(1f))
                AiAvatar(
                    active = state.state == AiVoiceState.CONNECTED,
                    connecting = state.state == AiVoiceState.CONNECTING,
                    avatarUrl = state.roleAvatar,
                    compact = hasSubtitle,
                )
                // Compact mode shrinks the spacing and the name size (14dp vs 28dp here, 17sp vs
                // 22sp for the name) to leave room for the bubble list.
                Spacer(modifier = Modifier.height(if (hasSubtitle) 14.dp else 28.dp))
                Text(
                    text = roleName,
                    fontSize = if (hasSubtitle) 17.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = statusText(state),
                    fontSize = 14.sp,
                    color = Color.White.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 40.dp),
                )
                Spacer(modifier = Modifier.height(if (hasSubtitle) 12.dp else 20.dp))

                // —— 字幕区：有内容即一直可见 ——
                if (hasSubtitle) {
                    Spacer(modifier = Modifier.height(16.dp))
                    // weight(1f) gives the list all the height left between the header and the
                    // bottom controls, so long conversations scroll inside it.
                    BubbleList(
                        bubbles = state.bubbles,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    )
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }

                // —— 底部主操作区：跟状态切换 ——
                // 进行中 → 麦克风波纹 + 挂断按钮
                // 终态   → 「开始聊天」/「重新开始」按钮
                if (state.state != AiVoiceState.IDLE && state.state != AiVoiceState.ENDED) {
                    // This branch covers every state except IDLE and ENDED, which includes
                    // CONNECTING as well as CONNECTED.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        MicWaveIndicator()

                        Spacer(modifier = Modifier.height(20.dp))

                        CallHangupPill(
                            onHangup = { AiVoiceCallManager.hangup() },
                        )
                    }
                } else {
                    // ENDED shows the restart label; IDLE shows the start label.
                    val labelText = if (state.state == AiVoiceState.ENDED) "重新开始" else "开始聊天"
                    // autoDismissed is cleared before the new call so that its ENDED arms the exit
                    // again. Reset runs before start, so the call begins from the manager's reset
                    // state.
                    PrimaryActionButton(
                        label = labelText,
                        onClick = {
                            autoDismissed = false
                            AiVoiceCallManager.reset()
                            AiVoiceCallManager.start(roleId)
                        },
                    )
                }
                Spacer(modifier = Modifier.height(48.dp))
            }

            // —— 计时药丸：CONNECTING/CONNECTED 时显示在顶栏下方居中 ——
            if (state.state == AiVoiceState.CONNECTING || state.state == AiVoiceState.CONNECTED) {
                // The chip is drawn over the column inside the outer Box. With a 24dp status bar,
                // it sits 84dp from the top.
                CallTimerChip(
                    state = state,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = statusBarTopDp + 60.dp),
                )
            }
        }
    }
}

private const val AI_NAME = "小荟"

/**
 * Maps the call state to the status line. CONNECTED shows nothing unless noVoiceHint is set. ENDED
 * chooses its text by endReason, and start_fail prefers a non-blank errorMsg. Any unlisted reason
 * gets the generic ended text.
 */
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
        // Keying on the last bubble's text as well as the count means the list scrolls both when a
        // bubble is appended and when the last bubble's text grows in place. The isNotEmpty guard
        // avoids scrolling to lastIndex -1.
        if (bubbles.isNotEmpty()) listState.animateScrollToItem(bubbles.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier.padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keys keep each item's identity stable across updates. LazyColumn requires them to be
        // unique, so a duplicate bubble id throws.
        items(bubbles, key = { it.id }) { bubble ->
            BubbleItem(bubble)
        }
    }
}

@Composable
private fun BubbleItem(bubble: AiVoiceBubble) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Bubbles are capped at 78% of the row width; a 360dp row gives a maximum of 280.8dp.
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
