/*
 * Provides the Compose building blocks of an AI voice call screen: a back-button top bar, a
 * pulsing avatar, horizontal and vertical "AI generated" labels, a call timer chip, a scrolling
 * microphone waveform, a hang-up button and a gradient action button. Most pieces are stateless
 * and draw only from their parameters, so callers decide when each one appears. CallTimerChip
 * picks its text from an AiVoiceUiState snapshot. MicWaveIndicator is the exception: it samples
 * the shared AiVoiceCallManager.micLevel itself on a fixed timer and keeps its own short history
 * of levels.
 */
package com.telravo.app.features.aivoice.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.features.aivoice.AiVoiceCallManager
import com.telravo.app.features.aivoice.AiVoiceState
import com.telravo.app.features.aivoice.AiVoiceUiState
import com.telravo.app.features.rtc.formatDuration

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Call
import io.github.rabehx.iconsax.outline.Timer

import kotlinx.coroutines.delay
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lays out the back button, the title and an optional trailing slot in one row; with no trailing
 * content, the title sits right after the back button.
 */
@Composable
fun TopBar(
    onBack: () -> Unit,
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    titleColor: Color = Color.White.copy(alpha = 0.9f),
    backIconTint: Color = Color.White.copy(alpha = 0.85f),
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Passing indication = null removes the visual press feedback, so taps on the 40dp back
        // target show nothing while onBack still fires.
        Box(Modifier.size(40.dp).clip(CircleShape).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBack), contentAlignment = Alignment.Center) {
            Icon(Iconsax.Outline.ArrowLeft, "返回", Modifier.size(20.dp), tint = backIconTint)
        }
        Text(title, color = titleColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer takes all free width, which pushes trailing to the far end of the
        // row.
        if (trailing != null) { Spacer(Modifier.weight(1f)); trailing() }
    }
}

/**
 * Draws a radial glow behind a circular avatar; active drives the pulse, connecting swaps in the
 * "···" placeholder, and compact shrinks every size.
 */
@Composable
fun AiAvatar(active: Boolean, connecting: Boolean, avatarUrl: String = "", compact: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "aiAvatar")
    // The transition always runs, but when inactive both ends are 1f, so the scale stays at 1;
    // when active it swings 1→1.06→1 over 1400ms each way.
    val pulse by transition.animateFloat(1f, if (active) 1.06f else 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), "pulse")
    val outerSize = if (compact) 120.dp else 180.dp
    val avatarSize = if (compact) 64.dp else 120.dp
    val textSize = if (compact) 24.sp else 44.sp

    Box(contentAlignment = Alignment.Center) {
        // glow - pulses only when active
        Box(
            Modifier
                .size(outerSize)
                .scale(pulse)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0x66A78BFA),
                            Color(0x22C4B5FD),
                            Color.Transparent
                        )
                    )
                )
        )
        // The gradient fill is what shows when there is no image, and also behind an image while
        // it has not been drawn.
        Box(
            Modifier
                .size(avatarSize)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF)))),
            contentAlignment = Alignment.Center
        ) {
            // A blank or whitespace-only URL skips image loading and falls through to the text
            // fallback.
            if (avatarUrl.isNotBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Dims the loaded image and lays the "···" placeholder on top, so the avatar stays
                // visible during connecting.
                if (connecting) {
                    // Overlay while connecting
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.35f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("···", color = Color.White, fontSize = textSize, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // No avatar — fallback text
                Text(if (connecting) "···" else "荟", color = Color.White, fontSize = textSize, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** AI 生成提示水印 */
@Composable
fun AiGeneratedBadge(modifier: Modifier = Modifier, onDark: Boolean = true) {
    // onDark switches between a translucent white palette for dark backgrounds and a grey-on-light
    // palette.
    val fg = if (onDark) Color.White.copy(alpha = 0.55f) else Color(0xFF6B7280)
    val bg = if (onDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.05f)
    Row(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("内容由 AI 生成", color = fg, fontSize = 11.sp)
    }
}

private const val AI_BADGE_TEXT = "内容由AI生成"
private const val AI_BADGE_LATIN = "AI"
private const val AI_BADGE_FONT_SP = 11f
private const val AI_BADGE_LATIN_SCALE = 0.86f

/**
 * Splits AI_BADGE_TEXT into one cell per character but keeps "AI" as a single cell. For example,
 * "内容由AI生成" gives six cells: 内, 容, 由, AI, 生, 成.
 */
private fun aiGeneratedBadgeCells(): List<String> {
    val cells = mutableListOf<String>()
    var index = 0
    while (index < AI_BADGE_TEXT.length) {
        // startsWith with an index tests for "AI" at the current position without building
        // substrings; a match moves past both letters.
        if (AI_BADGE_TEXT.startsWith(AI_BADGE_LATIN, index)) {
            cells += AI_BADGE_LATIN
            index += AI_BADGE_LATIN.length
        } else {
            cells += AI_BADGE_TEXT[index].toString()
            index += 1
        }
    }
    return cells
}

/**
 * Stacks the badge cells top to bottom inside a pill, so the label can run vertically beside other
 * content.
 */
@Composable
fun AiGeneratedBadgeVertical(modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .padding(horizontal = 7.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        aiGeneratedBadgeCells().forEach { cell ->
            Text(
                text = cell,
                color = Color.White.copy(alpha = 0.55f),
                fontSize = if (cell == AI_BADGE_LATIN) (AI_BADGE_FONT_SP * AI_BADGE_LATIN_SCALE).sp else AI_BADGE_FONT_SP.sp,
                lineHeight = 11.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shows the connecting label first, whatever the times are. Otherwise it shows elapsed time, and
 * adds the seconds left once remainingSec is 60 or less. For example, remainingSec = 45 appends "
 * · 45s" and the auto-end text.
 */
@Composable
fun CallTimerChip(state: AiVoiceUiState, modifier: Modifier = Modifier) {
    val label = when {
        state.state == AiVoiceState.CONNECTING -> "正在接通"
        state.remainingSec <= 60 -> "${formatDuration(state.elapsedSec)} · ${state.remainingSec}s 后自动结束"
        else -> formatDuration(state.elapsedSec)
    }

    Row(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.1f))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Iconsax.Outline.Timer, null, Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.75f))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
}

/**
 * With 21 bars of 3dp and 20 gaps of 3dp, MIC_WAVE_WIDTH comes to 63 + 60 = 123dp.
 */
private const val MIC_WAVE_BARS = 21
private const val MIC_WAVE_SAMPLE_MS = 100L
private val MIC_WAVE_BAR_WIDTH = 3.dp
private val MIC_WAVE_BAR_GAP = 3.dp
private val MIC_WAVE_WIDTH = MIC_WAVE_BAR_WIDTH * MIC_WAVE_BARS + MIC_WAVE_BAR_GAP * (MIC_WAVE_BARS - 1)
private val MIC_WAVE_MAX_HEIGHT = 26.dp
private val MIC_WAVE_BAR_MIN = 3.dp
private val MIC_WAVE_BRUSH = Brush.verticalGradient(
    listOf(
        Color.White.copy(alpha = 0.95f),
        Color(0xFFC9B6FF).copy(alpha = 0.9f)
    )
)

/**
 * 通话中说话时声浪（从右向左滚动）。
 * 采样 [AiVoiceCallManager.micLevel]：0.1s 间隔，从数组末端推入、左端移除。
 */
@Composable
fun MicWaveIndicator(modifier: Modifier = Modifier) {
    // Starts as 21 zeros, so the first frame draws every bar at minimum height. remember keeps the
    // history across recompositions.
    val samples = remember { mutableStateOf(List(MIC_WAVE_BARS) { 0f }) }
    // The loop runs while the composable is in composition and is cancelled at delay when it
    // leaves. Each 100ms tick drops the oldest (leftmost) sample and appends the current mic level
    // on the right, so the waveform scrolls right to left and shows about 2.1s of history.
    LaunchedEffect(Unit) {
        while (true) {
            // micLevel is read once per tick, so level changes between ticks are never drawn.
            samples.value = samples.value.drop(1) + AiVoiceCallManager.micLevel.value
            delay(MIC_WAVE_SAMPLE_MS)
        }
    }
    // Reading samples.value here ties recomposition to each tick, which redraws the Canvas with
    // the new list.
    val levels = samples.value
    Canvas(
        modifier = modifier.width(MIC_WAVE_WIDTH).height(MIC_WAVE_MAX_HEIGHT),
    ) {
        val count = levels.size
        if (count <= 0) return@Canvas
        val gap = MIC_WAVE_BAR_GAP.toPx()
        // Bar width is derived from the real canvas width. At 123dp it works out to exactly 3dp,
        // and a wider modifier stretches the bars.
        val barWidth = (size.width - gap * (count - 1)) / count
        val step = barWidth + gap
        val minH = MIC_WAVE_BAR_MIN.toPx()
        val maxH = MIC_WAVE_MAX_HEIGHT.toPx()
        levels.forEachIndexed { index, raw ->
            val x = index * step
            // A half-sine envelope makes the middle bars tallest. Index 10 of 21 gives sin(π/2) =
            // 1, so shape = 1.0, while index 0 gives sin(π·0.5/21) ≈ 0.075, so shape ≈ 0.49.
            val shape = 0.45f + 0.55f * sin(Math.PI * (index + 0.5f) / count).toFloat()
            // Clamping keeps out-of-range levels in 0..1, and the square root lifts quiet input.
            // For example, raw 0.25 becomes 0.5.
            val level = sqrt(raw.coerceIn(0f, 1f))
            // Height runs from 3dp at silence up to 26dp for a full level on the centre bar.
            val h = minH + (maxH - minH) * level * shape
            drawRoundRect(
                brush = MIC_WAVE_BRUSH,
                topLeft = Offset(x, (size.height - h) / 2f),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f),
                alpha = 0.3f + level * 0.62f,
            )
        }
    }
}

/**
 * A red 56dp circle with the call icon turned 135° into a hang-up glyph. Like the other buttons
 * here, it has no press indication.
 */
@Composable
fun CallHangupPill(onHangup: () -> Unit, modifier: Modifier = Modifier) {
    val size = HANGUP_SIZE
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFFE53935))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onHangup
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Iconsax.Outline.Call,
            "挂断",
            Modifier.size(24.dp).rotate(135f),
            tint = Color.White
        )
    }
}

private val HANGUP_SIZE = 56.dp

/**
 * Spans the width minus 48dp on each side, and the 26dp corner radius is half of the 52dp height,
 * which gives fully rounded ends; it uses the same purple gradient as the avatar.
 */
@Composable
fun PrimaryActionButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp)
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF))))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
