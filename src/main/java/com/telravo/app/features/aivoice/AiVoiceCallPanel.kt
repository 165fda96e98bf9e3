/*
 * Renders a full-screen AI voice call as stacked layers: an optional looping background video, a
 * cover image that fades out once the video's first frame renders, a gradient scrim, and a column
 * with the timer, subtitles and controls. Everything shown is derived from AiVoiceUiState, and the
 * three callbacks are passed down to the bottom controls. The panel tracks whether the call has
 * reached ENDED and closes itself 1.5 s after a normal end. Successfully decoded cover painters go
 * into AiVoiceCoverCache, so a later composition can draw the cover synchronously before Coil
 * finishes loading.
 */
package com.telravo.app.features.aivoice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

import com.telravo.app.features.aivoice.components.CallHangupPill
import com.telravo.app.features.aivoice.components.CallTimerChip
import com.telravo.app.features.aivoice.components.MicWaveIndicator
import com.telravo.app.features.chat.preview.VideoPlayerView

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Refresh

import kotlinx.coroutines.delay

/**
 * AI 电话模式：沉浸式全屏通话面板。
 *
 * 背景铺满状态栏/导航栏区域，其上叠加半透明渐变条托住状态文字/控件可读；
 * 顶部计时胶囊，中部字幕区，底部控件。
 */
@Composable
fun AiVoiceCallPanel(
    coverUrl: String,
    coverVideoUrl: String,
    state: AiVoiceUiState,
    onHangup: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 封面解码完成后登记进 AiVoiceCoverCache，供下一局 remember 同步命中（零闪烁）
    val currentCoverUrl by rememberUpdatedState(coverUrl)
    // Remembered without keys so AsyncImage always receives the same lambda instance. It reads
    // currentCoverUrl through rememberUpdatedState, so a painter is registered under the latest
    // coverUrl, not the one captured at first composition.
    val onState = remember {
        { s: AsyncImagePainter.State ->
            if (s is AsyncImagePainter.State.Success) {
                // Only Success states are cached. Loading and Error states leave the cache as it
                // is, so any earlier painter keeps showing underneath.
                AiVoiceCoverCache.remember(currentCoverUrl, s.painter)
            }
        }
    }

    // 进入 ENDED 后记下结束；正常结束 1.5 秒后自动收起，异常结束留给用户重拨/关闭
    var ended by remember { mutableStateOf(false) }
    // The flag is only ever set to true in this function, so it stays true for the rest of this
    // composition once ENDED has been observed.
    LaunchedEffect(state.state) {
        if (state.state == AiVoiceState.ENDED) ended = true
    }
    // Keyed on endReason as well as ended, so a reason that arrives or changes after ENDED
    // restarts the effect and re-checks it. A change during the delay cancels the pending dismiss
    // and starts the check again.
    LaunchedEffect(ended, state.endReason) {
        if (!ended) return@LaunchedEffect
        if (!isNormalCallEnd(state.endReason)) return@LaunchedEffect
        // If the panel leaves composition during these 1.5 s, the coroutine is cancelled and
        // onDismiss is not called.
        delay(1500)
        onDismiss()
    }

    // coverVideoUrl 非空 → 背景播通话视频，首帧渲染后淡出静态封面露出视频。
    // coverVideoUrl 为空 → 走静态封面兜底。
    val videoReady = remember(coverVideoUrl) { mutableStateOf(false) }
    // Both conditions are required. videoReady is remembered per coverVideoUrl, so a new video URL
    // resets it to false and the cover stays opaque until the new video renders its first frame.
    val videoShown = coverVideoUrl.isNotBlank() && videoReady.value
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // 视频层：首帧渲染完成后由下方封面层淡出
        if (coverVideoUrl.isNotBlank()) {
            // Keyed on the state holder, which is itself recreated per URL, so the callback always
            // flips the holder belonging to the current video.
            val onVideoReady = remember(videoReady) { { videoReady.value = true } }
            // Muted, looping, stretched to bounds and without controls, so the video serves purely
            // as a backdrop.
            VideoPlayerView(
                source = coverVideoUrl,
                modifier = Modifier.fillMaxSize(),
                loop = true,
                muted = true,
                fillBounds = true,
                showController = false,
                onFirstFrameRendered = onVideoReady,
            )
        }

        // 封面层：无视频 / 视频首帧未出时常驻兜底；视频就绪后淡出露出视频
        val targetAlpha = if (videoShown) 0f else 1f
        // Animates over 200 ms. For example, when the first frame arrives the target drops from 1
        // to 0 and the cover fades out. If the video URL later turns blank, the target returns to
        // 1 and the cover fades back in.
        val coverAlpha by animateFloatAsState(
            targetValue = targetAlpha,
            animationSpec = tween(200),
            label = "callCoverAlpha",
        )
        // Declared after the video inside the same Box, so it draws on top, and its alpha alone
        // decides how much video shows through.
        Box(modifier = Modifier.fillMaxSize().alpha(coverAlpha)) {
            // 先秒显内存缓存命中的位图（下次进来瞬显，无占位闪烁），再挂 AsyncImage 解码最新图，
            // 解码完成触发 onState 把新位图再登记后自动换上（零闪烁）。
            AiVoiceCoverCache.get(coverUrl)?.let { prev ->
                Image(
                    painter = prev,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Placed after the cached Image, so once Coil draws the decoded image it covers the
            // cached painter. With a blank URL no load starts, and only a cached painter, if any,
            // is drawn.
            if (coverUrl.isNotBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onState = onState,
                )
            }
        }
        // 渐变条：顶部轻、中部透出、底部压深托字幕控件
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.45f),
                        0.35f to Color.Black.copy(alpha = 0.28f),
                        0.7f to Color.Black.copy(alpha = 0.62f),
                        1f to Color.Black.copy(alpha = 0.92f),
                    ),
                ),
        )

        // Insets are applied only to this column, so the background and scrim extend under the
        // system bars while text and controls stay clear of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 顶部：计时胶囊（接通中 / 通话中才显示）
            Box(modifier = Modifier.height(56.dp), contentAlignment = Alignment.Center) {
                // The fixed 56 dp box keeps the column height the same whether or not the chip is
                // shown, so the subtitles don't shift when the call ends.
                if (state.state == AiVoiceState.CONNECTING || state.state == AiVoiceState.CONNECTED) {
                    CallTimerChip(state = state)
                }
            }

            // Takes all free height, pushing the subtitles and controls to the bottom of the
            // screen.
            Spacer(Modifier.weight(1f))

            // 字幕区
            SubtitleArea(state = state, roleName = state.roleName)

            Spacer(Modifier.height(20.dp))

            // 底部控件：通话中为麦克风指示 + 挂断键，结束后为重拨 / 关闭
            BottomControls(state = state, onHangup = onHangup, onRetry = onRetry, onDismiss = onDismiss)

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Caps the AI bubble width. The user line uses 80 % of it, which is 240 dp.
 */
private val SUBTITLE_MAX_WIDTH = 300.dp

@Composable
private fun SubtitleArea(state: AiVoiceUiState, roleName: String) {
    // 取最近一条用户字幕与最近一条 AI 字幕
    val userText = state.bubbles.lastOrNull { it.fromUser }?.text ?: ""
    // Each lookup scans the list separately. 204 and 205 always resolve to the same latest
    // non-user bubble.
    val aiText = state.bubbles.lastOrNull { !it.fromUser }?.text ?: ""
    // Defaults to true when there is no AI bubble. A definite value of false dims the bubble to
    // mark text that is still in progress.
    val aiDefinite = state.bubbles.lastOrNull { !it.fromUser }?.definite ?: true
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 用户说的话：弱化浅色小字，靠右
        if (userText.isNotBlank()) {
            // The user's latest line is right-aligned, capped at 240 dp and two lines, and only
            // shown when non-blank.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Text(
                    text = userText,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                    lineHeight = 17.sp,
                    modifier = Modifier.widthIn(max = SUBTITLE_MAX_WIDTH * 0.8f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        when {
            // 结束后说明原因
            state.state == AiVoiceState.ENDED -> EndReasonBlock(state)
            // Branch order matters. ENDED overrides everything, and CONNECTING shows the
            // placeholder even if AI text exists. The thinking hint appears only in CONNECTED when
            // there is no AI text yet. In IDLE with no AI text, nothing is drawn.
            state.state == AiVoiceState.CONNECTING -> SubtitleBubble(text = "正在接通…", dim = true)
            aiText.isNotBlank() ->
                SubtitleBubble(text = aiText, dim = !aiDefinite)
            state.state == AiVoiceState.CONNECTED -> {
                // A blank roleName falls back to the generic word. For example, roleName "Mia"
                // yields "Mia正在想说什么…".
                val hint = (if (roleName.isBlank()) "对方" else roleName) + "正在想说什么…"
                SubtitleBubble(text = hint, dim = true)
            }
        }
    }
}

/** 通话结束原因说明 */
@Composable
private fun EndReasonBlock(state: AiVoiceUiState) {
    Text(
        text = endReasonText(state),
        color = Color.White.copy(alpha = 0.88f),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Unknown or null reasons fall to the generic text. For "start_fail", a non-blank errorMsg is
 * shown as-is; otherwise a fallback message appears.
 */
private fun endReasonText(state: AiVoiceUiState): String = when (state.endReason) {
    "busy" -> "你正在通话中，请先结束当前通话"
    "agent_left" -> "对方已离开"
    "no_permission" -> "没有麦克风权限，无法开始聊天"
    "start_fail" -> state.errorMsg?.takeIf { it.isNotBlank() } ?: "连接失败，请稍后重试"
    else -> "通话已结束"
}

/** 圆角半透明气泡：限宽，最多 4 行超出省略；dim 时淡显示 */
@Composable
private fun SubtitleBubble(text: String, dim: Boolean) {
    // The small top-start corner gives the bubble a speech-tail look on the left, where AI text is
    // aligned.
    Box(
        modifier = Modifier
            .widthIn(max = SUBTITLE_MAX_WIDTH)
            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomStart = 14.dp, bottomEnd = 14.dp))
            .background(Color.White.copy(alpha = 0.16f))
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = if (dim) 0.7f else 0.96f),
            fontSize = 15.sp,
            lineHeight = 22.sp,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun BottomControls(state: AiVoiceUiState, onHangup: () -> Unit, onRetry: () -> Unit, onDismiss: () -> Unit) {
    when (state.state) {
        AiVoiceState.CONNECTING, AiVoiceState.CONNECTED -> {
            // 通话中：麦克风波形指示 + 挂断键
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                MicWaveIndicator()
                Spacer(Modifier.height(20.dp))
                // Hangup is available in CONNECTING as well as CONNECTED, so the user can abort
                // before the call connects.
                CallHangupPill(onHangup)
            }
        }
        AiVoiceState.ENDED -> {
            // 结束后给重拨 / 关闭
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 非正常结束才显示重拨
                if (!isNormalCallEnd(state.endReason)) {
                    TextPill(text = "重拨", icon = Iconsax.Outline.Refresh, primary = true, onClick = onRetry)
                }
                TextPill(text = "关闭", icon = null, primary = false, onClick = onDismiss)
            }
        }
        AiVoiceState.IDLE -> { /* 未启动：不显示 */ }
    }
}

/** 终态文字胶囊按钮（重拨 / 关闭） */
@Composable
private fun TextPill(text: String, icon: ImageVector?, primary: Boolean, onClick: () -> Unit) {
    // The secondary style passes the same colour twice, which gives a flat fill while keeping both
    // branches as a Brush.
    val bg = if (primary)
        Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF)))
    else Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0.16f)))
    // The interaction source is remembered per pill, and a null indication means taps show no
    // ripple.
    Row(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, onClick = onClick,
            )
            .padding(horizontal = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The spacer is added only together with the icon, so the text-only close button has no
        // leading gap.
        if (icon != null) {
            Icon(imageVector = icon, contentDescription = null, tint = Color.White.copy(alpha = 0.95f), modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text = text, color = Color.White.copy(alpha = 0.95f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
