/*
 * Lets the user pick which 15-second stretch of a video to keep by dragging a white box along a
 * full-width bar, and reports the chosen start in ms. A drag converts pixels into milliseconds and
 * writes the start state, which then drives three things: the box position, the "from second to
 * second" label, and a throttled copy that seeks the looping preview. Cancel runs on the top-left
 * label or the system back gesture. Done passes the current, unthrottled start value.
 */
package com.telravo.app.features.profile.mine.bg

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.util.BackInterceptor
import com.telravo.app.features.chat.preview.VideoPlayerView

import kotlinx.coroutines.delay

import kotlin.math.roundToInt

/**
 * Pause after each seek update. Drag values written during the pause are not applied one by one;
 * the next seek uses the value read after the pause.
 */
private const val SEEK_THROTTLE_MS = 120L

/**
 * 主页视频背景裁剪。
 *
 * 从源内裁一段 15 秒；拖动条改「起点」，预览跟随拖动 seek，[BackInterceptor] 拦系统返回为「取消」。
 */
@Composable
fun BgVideoTrimPage(
    source: String, // 视频源
    totalMs: Long, // 整段时长（ms）
    onCancel: () -> Unit, // 取消
    onDone: (Long) -> Unit, // 完成，回传起点 ms
) {
    // Keeps the ms-per-pixel mappings from dividing by zero. For example, a totalMs of 0 becomes
    // 1.
    val safeTotalMs = totalMs.coerceAtLeast(1L)
    // For a 60000 ms video this is 45000. For a source of 15 s or shorter it is 0, which pins the
    // start at 0 so dragging has no effect.
    val maxStartMs = (totalMs - 15000L).coerceAtLeast(0L) // 最大起点
    // Keyed on source, so a new video starts again at 0 ms.
    val startMs = remember(source) { mutableStateOf(0L) } // 当前起点 ms
    val seekMs = remember(source) { mutableStateOf(0L) } // 节流后 seek（每 120ms 推一次）
    // Copies each start value into seekMs, then waits, so the player seeks at most once per
    // SEEK_THROTTLE_MS. The effect restarts with the state when source changes.
    LaunchedEffect(source) { // 节流
        snapshotFlow { startMs.value }.collect { v ->
            seekMs.value = v
            delay(SEEK_THROTTLE_MS)
        }
    }
    // The system back gesture follows the same path as the Cancel label.
    BackInterceptor(enabled = true, id = "bg_video_trim", onBack = { onCancel() }) // 拦系统返回
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val density = LocalDensity.current
        // The full outer width in px. The drag mapping, the selection width and the box offset all
        // use it, and the drawn track also fills this width, so all of them share one scale.
        val trackWpx = constraints.maxWidth.toFloat() // 轨宽 px
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // —— 顶栏 —— //
            Row(
                Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "取消",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    modifier = Modifier.clickable { onCancel() }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "拖动选择开始位置",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "完成",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onDone(startMs.value) }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                )
            }

            Spacer(Modifier.weight(1f))

            // —— 预览：跟随起点 seek —— //
            Box(
                Modifier.fillMaxWidth()
                    .aspectRatio(1.9f)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Takes the throttled seekMs instead of startMs, so the player is not sought on
                // every drag frame.
                VideoPlayerView(
                    source = source,
                    modifier = Modifier.matchParentSize(),
                    loop = true,
                    autoPlay = true,
                    seekToMs = seekMs.value, // 节流后的起点
                )
            }

            Spacer(Modifier.height(20.dp))

            // —— 段起止说明 —— //
            val endMs = (startMs.value + 15000L).coerceAtMost(totalMs) // 段尾 ms
            Text(
                "第 ${startMs.value / 1000} 秒 – 第 ${endMs / 1000} 秒",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            Spacer(Modifier.height(18.dp))

            // —— 拖动条：整框可拖动 —— //
            // 选区宽度 = 15s / total × trackWpx（总时长短则条更宽）
            val selectionPx = trackWpx * (15000L.toFloat() / safeTotalMs.toFloat())
                .coerceIn(0f, 1f)
            BoxWithConstraints(
                Modifier.fillMaxWidth()
                .height(48.dp) // 足够大的触控高度
                .pointerInput(safeTotalMs, trackWpx) { // 时长或轨宽变化时重新注册
                    detectHorizontalDragGestures { change, dx -> // 水平拖动开始位
                        change.consume() // 消费以免穿透其他手势
                        // Turns the pixel movement into a time shift using the same scale as the
                        // box. At 1080 px and 60000 ms, a 10 px move gives 555 ms; toLong
                        // truncates toward zero.
                        val deltaMs = (dx / trackWpx * safeTotalMs).toLong() // 按轨宽映射到时长增量 ms
                        if (deltaMs == 0L) return@detectHorizontalDragGestures
                        // Clamping keeps the 15-second window inside the video and never below 0.
                        startMs.value = (startMs.value + deltaMs).coerceIn(0L, maxStartMs)
                    }
                }
            ) {
                // 轨
                Box(
                    Modifier.align(Alignment.CenterStart)
                        .fillMaxWidth()
                        .height(6.dp) // 细轨
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color.White.copy(alpha = 0.2f))
                )
                // 选择框：跟起点联动
                Box(
                    Modifier.align(Alignment.CenterStart)
                        .offset {
                            // The box is placed at start/total of the width. At a start of 45000,
                            // it sits at 810 px, so its 270 px right edge meets the end of the
                            // track.
                            val boxPx = if (maxStartMs > 0L) {
                                trackWpx * (startMs.value.toFloat() / safeTotalMs.toFloat()) // 起点比例
                            } else 0f
                            IntOffset(boxPx.roundToInt(), 0)
                        } // 联动框位置
                        .width(with(density) { selectionPx.toDp() }) // 框宽（dp）
                        .height(28.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White.copy(alpha = 0.92f)) // 框：白半透明
                )
            }

            Spacer(Modifier.height(28.dp))

            // The closing hint, padded from the bottom edge.
            Text(
                "这一段的画面会作为你的主页背景",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = 32.dp),
            )
        }
    }
}
