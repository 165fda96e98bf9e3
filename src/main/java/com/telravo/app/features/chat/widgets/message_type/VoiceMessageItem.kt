/*
 * Renders a chat voice message as a fixed-height bubble whose width grows with clip length,
 * holding a waveform, a duration label and a play/pause button. Playback comes from the shared
 * VoiceMessagePlayerController.state flow, and the bubble reacts only when that state's key equals
 * this message's clientMsgID, which drives both the icon and the played share of the waveform. Bar
 * heights come from a deterministic generator seeded by the message id and duration, so a given
 * message always draws the same shape. The bars are painted on a Canvas as round-capped vertical
 * lines, colored by whether their index falls before the played fraction.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.pause
import io.github.rabehx.iconsax.outline.play

import kotlin.math.max
import kotlin.math.min

/**
 * Number of waveform bars, used both to generate the heights and, through the array size, to lay
 * them out.
 */
private const val WAVE_BAR_COUNT = 28

/**
 * 语音消息气泡
 * - 随机波形，100% 前景色，已播放 / 未播放用同色不同透明度区分
 * - 播放 / 暂停按钮常显
 */
@Composable
fun VoiceMessageItem(
    item: MessageItemUI,
) {
    val voice = item.voiceInfo
    val isSelf = item.isSelf
    // Duration is treated as whole seconds by formatDuration and is forced to at least 1, so a
    // missing voiceInfo still shows 1" and a non-zero width term.
    val duration = (voice?.duration ?: 0L).coerceAtLeast(1L)
    val playerState by VoiceMessagePlayerController.state.collectAsState()

    // The player state is shared by every voice bubble, so playing counts only when its key is
    // this message.
    val isThisPlaying = playerState.key == item.clientMsgID && playerState.isPlaying
    // Progress is the player's position over its own duration, clamped to 0..1; for example 3000
    // ms of 12000 ms gives 0.25, and any other message gets 0.
    val progress = if (playerState.key == item.clientMsgID && playerState.durationMs > 0L) {
        (playerState.positionMs.toFloat() / playerState.durationMs.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }

    // Width is 90 dp plus 6 dp per second, with seconds capped at 60; 10 s gives 150 dp, while 22
    // s gives 222 dp, which the cap below cuts to 220 dp.
    val desiredWidth = (90 + 6 * duration.coerceAtMost(60).toInt()).dp
    val minWidth = 90.dp
    val maxWidth = 220.dp
    val bubbleWidth = desiredWidth.coerceAtMost(maxWidth)

    val bubbleBackground = if (isSelf) {
        Modifier.background(ChatTheme.SentBubble.gradientBrush)
    } else {
        Modifier.background(ChatTheme.ReceivedBubble.background)
    }

    val bubbleShape = if (isSelf) {
        RoundedCornerShape(
            topStart = 16.dp, topEnd = 0.dp,
            bottomStart = 16.dp, bottomEnd = 16.dp,
        )
    } else {
        RoundedCornerShape(
            topStart = 0.dp, topEnd = 16.dp,
            bottomStart = 16.dp, bottomEnd = 16.dp,
        )
    }

    val textColor = if (isSelf) ChatTheme.SentBubble.textColor
    else ChatTheme.ReceivedBubble.textColor

    val unplayedColor = textColor.copy(alpha = 0.35f)

    // Keyed on id and duration so the bars stay the same across recompositions and are rebuilt
    // only when either input changes.
    val bars = remember(duration, item.clientMsgID) {
        generateWaveform(item.clientMsgID.hashCode() xor duration.hashCode(), WAVE_BAR_COUNT)
    }

    Row(
        modifier = Modifier
            .widthIn(min = minWidth, max = maxWidth)
            .width(bubbleWidth)
            .height(44.dp)
            .clip(bubbleShape)
            .then(bubbleBackground)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sent bubbles put the button at the trailing edge and received ones at the leading edge,
        // mirroring the layout.
        if (isSelf) {
            // [波形] [时长] [播放/暂停]
            VoiceWaveform(
                heights = bars,
                progress = progress,
                playedColor = textColor,
                unplayedColor = unplayedColor,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = formatDuration(duration),
                color = textColor,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.width(8.dp))
            PlayPauseIcon(
                isPlaying = isThisPlaying,
                tint = textColor,
                bgAlpha = 0.18f,
            )
        } else {
            // [播放/暂停] [波形] [时长]
            PlayPauseIcon(
                isPlaying = isThisPlaying,
                tint = textColor,
                bgAlpha = 0.08f,
            )
            Spacer(modifier = Modifier.width(8.dp))
            VoiceWaveform(
                heights = bars,
                progress = progress,
                playedColor = textColor,
                unplayedColor = unplayedColor,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = formatDuration(duration),
                color = textColor.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun PlayPauseIcon(
    isPlaying: Boolean,
    tint: Color,
    bgAlpha: Float,
) {
    // A 28 dp circle filled with the tint at low alpha, so the button follows the bubble's text
    // color.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(tint.copy(alpha = bgAlpha)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            modifier = Modifier.size(16.dp),
            imageVector = if (isPlaying) Iconsax.Outline.pause else Iconsax.Outline.play,
            contentDescription = if (isPlaying) "暂停" else "播放",
            tint = tint,
        )
    }
}

/** 用 Canvas 绘制随机柱形波形，progress 前的用 playedColor，后用 unplayedColor */
@Composable
private fun VoiceWaveform(
    heights: FloatArray,
    progress: Float,
    playedColor: Color,
    unplayedColor: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier,
        onDraw = remember<DrawScope.() -> Unit>(heights, progress, playedColor, unplayedColor) {
            draw@{
                val barCount = heights.size
                if (barCount == 0) return@draw

                val gap = 2f
                // Width left after the 2 px gaps is split evenly; at 100 px with 28 bars that is
                // 100 minus 54, so 46 over 28, about 1.64 px per bar, never below 1.5 px.
                val availableWidth = size.width - gap * (barCount - 1).toFloat()
                val barWidth = max(1.5f, availableWidth / barCount.toFloat())
                val centerY = size.height / 2f
                // Used as the half-height of the tallest bar, leaving 1 px under the half-height
                // of the canvas.
                val maxBarHeight = size.height / 2f - 1f
                // Fractional count of played bars; at progress 0.5 it is 14, so bars 0 through 13
                // use the played color.
                val playedCount = progress * barCount.toFloat()

                for (i in 0 until barCount) {
                    // The clamp keeps every bar at least 12 percent tall even if given a smaller
                    // value.
                    val barHeight = maxBarHeight * heights[i].coerceIn(0.12f, 1f)
                    val barColor = if (i.toFloat() < playedCount) playedColor else unplayedColor
                    // x is the bar's center, since the line below is stroked with barWidth around
                    // it.
                    val x = i * (barWidth + gap) + barWidth / 2f

                    drawWaveBar(
                        color = barColor,
                        x = x,
                        centerY = centerY,
                        halfHeight = barHeight,
                        barWidth = barWidth,
                    )
                }
            }
        },
    )
}

private fun DrawScope.drawWaveBar(
    color: Color,
    x: Float,
    centerY: Float,
    halfHeight: Float,
    barWidth: Float,
) {
    // A vertical line with round caps and stroke width equal to the bar width draws each bar as a
    // pill.
    drawLine(
        color = color,
        start = Offset(x, centerY - halfHeight),
        end = Offset(x, centerY + halfHeight),
        strokeWidth = barWidth,
        cap = StrokeCap.Round,
    )
}

/**
 * For example 45 becomes 45" and 125 becomes 2:05; values under 1 are raised to 1.
 */
private fun formatDuration(seconds: Long): String {
    val total = seconds.coerceAtLeast(1L)
    return if (total < 60) {
        "${total}\""
    } else {
        val m = total / 60
        val s = total % 60
        "$m:${s.toString().padStart(2, '0')}"
    }
}

/** 确定性伪随机波形生成 */
private fun generateWaveform(seed: Int, barCount: Int): FloatArray {
    // The seed is made non-negative, multiplied in Long arithmetic and truncated back to Int to
    // start the generator.
    var state = (kotlin.math.abs(seed) * 2654435761L + 1L).toInt()
    val result = FloatArray(barCount)
    for (i in 0 until barCount) {
        // Linear congruential step in Int arithmetic; overflow wraps silently, which is what keeps
        // the sequence going.
        state = state * 1103515245 + 12345
        // Takes 15 bits above bit 15 and scales them into 0 up to but not including 1.
        val rand = ((state ushr 16) and 0x7FFF).toFloat() / 32768f
        // Triangular envelope, 0 at the first and last bar and near 1 in the middle, so the middle
        // bars come out taller.
        val envelope = 1f - kotlin.math.abs(i.toFloat() / (barCount - 1).toFloat() * 2f - 1f)
        val envelopeBoost = 0.55f + envelope * 0.45f
        // Heights run from 0.25 to 1 before the boost and are clamped to 0.15..1; an end bar with
        // rand 0 gives 0.25 times 0.55, about 0.14, raised to 0.15.
        result[i] = min(1f, max(0.15f, (0.25f + rand * 0.75f) * envelopeBoost))
    }
    return result
}
