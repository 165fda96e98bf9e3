/*
 * Renders the in-call screen for audio and video calls as a Voyager Screen whose state is read
 * from a CallScreenModel's flows. Content picks one of three header layouts from call type,
 * connection state and camera state, then draws ControlsBar at the bottom. Every button press goes
 * back to the model. For video, VideoSwapStage stacks the local and remote streams, shows one
 * full-screen and wraps the other in a draggable picture-in-picture frame built by
 * pipViewFramework. A tap on that frame, honoured only once connected, flips which stream is
 * large. When the call state reaches ENDED, the screen waits 1.2 seconds, resets RtcCallManager
 * and pops the navigator.
 */
package com.telravo.app.features.rtc

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.CallType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.call
import io.github.rabehx.iconsax.outline.camera
import io.github.rabehx.iconsax.outline.microphone
import io.github.rabehx.iconsax.outline.refresh
import io.github.rabehx.iconsax.outline.volumeHigh
import kotlin.math.roundToInt

/**
 * 通话中页面
 *
 * - audio：显示对方头像 + 姓名 + 通话状态/时长
 * - video：显示视频画面（大小窗可互换），接通后顶部显示时长
 * - 底部控制条：静音 / 扬声器 / 摄像头开关 / 摄像头翻转 / 挂断
 * - 通话结束后 1.2 秒重置通话并返回
 */
data class InCallScreen(
    /** 是否群聊通话 */
    val isGroupRoom: Boolean = false
) : Screen {

    /**
     * Every layout decision below is recomputed from the collected values on each recomposition
     * rather than stored, so the screen always mirrors the model's latest emissions.
     */
    @Composable
    override fun Content() {
        val navigator   = LocalNavigator.currentOrThrow
        // The model is remembered without keys, so it lives only while this Content stays in
        // composition; leaving and re-entering the screen builds a new instance.
        val screenModel = remember { CallScreenModel() }

        // collectAsState subscribes while Content is composed, and an emission from any of these
        // flows recomposes the screen.
        val callState    by screenModel.callState.collectAsState()
        val callType     by screenModel.callType.collectAsState()
        val peerName     by screenModel.peerName.collectAsState()
        val peerFaceURL  by screenModel.peerFaceURL.collectAsState()
        val endReason    by screenModel.endReason.collectAsState()
        val duration     by screenModel.durationSeconds.collectAsState()
        val isMuted      by screenModel.isMuted.collectAsState()
        val isSpeakerOn  by screenModel.isSpeakerOn.collectAsState()
        val isCameraOn   by screenModel.isCameraOn.collectAsState()

        // Latch that turns true at most once per composition lifetime; it both guards the debug
        // log and keys the exit effect below.
        var callEnded by remember { mutableStateOf(false) }

        // 首次检测到通话结束时标记并记录日志
        if (callState == RtcCallState.ENDED && !callEnded) {
            // The !callEnded check makes this write happen once, so the next recomposition sees
            // true and skips the block, logging only the first ENDED.
            callEnded = true
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE2 [InCallScreen] 通话结束: $endReason")
            }
        }
        // 通话结束 1.2 秒后重置通话并返回
        LaunchedEffect(callEnded) {
            // The effect restarts whenever callEnded changes; on its first run the flag is false
            // and nothing happens, and on the switch to true it waits, resets the manager, then
            // pops. If the screen leaves composition during the delay, the coroutine is cancelled
            // and neither reset nor pop runs.
            if (callEnded) {
                delay(1_200)
                RtcCallManager.reset()
                AppNavigator.pop()
            }
        }

        // isConnected is true only for CONNECTED, so every other state, ENDED included, falls into
        // the not-connected branches below.
        val isVideo      = callType == CallType.VIDEO
        val isConnected  = callState == RtcCallState.CONNECTED

        // video 通话：大窗口与小窗口是否互换
        var swapped by remember { mutableStateOf(false) }

        // BoxWithConstraints supplies the pixel bounds that VideoSwapStage needs to clamp the PiP
        // frame; children drawn later sit on top, so the Column and the minimize button overlay
        // the video.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0A))
        ) {
            // ── 背景 / 视频画面 ───────────────────────────
            if (isVideo) {
                // 视频画面（可点击互换大小窗）
                VideoSwapStage(
                    remoteOnLarge = !swapped,
                    isConnected = isConnected,
                    isCameraOn = isCameraOn,
                    peerFaceURL = peerFaceURL,
                    peerName = peerName,
                    screenWidth = constraints.maxWidth.toFloat(),
                    screenHeight = constraints.maxHeight.toFloat(),
                    onToggleSwap = { swapped = !swapped }
                )

                // 顶部时长（接通后）
                if (isConnected) {
                    // Drawn after VideoSwapStage in the same Box, so it sits above both stream
                    // layers; the text is the model's second count passed through formatDuration.
                    CallDurationChip(
                        text = formatDuration(duration),
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 52.dp)
                    )
                }
            } else {
                // 语音：深色渐变背景
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF0F1123),
                                    Color(0xFF1A1B2F),
                                    Color(0xFF0A0A14)
                                )
                            )
                        )
                )
            }

            // ── 主体内容（语音 / 连接中 / 视频本地占位） ─────
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Three cases, first match wins: video with a live camera leaves the stage
                // uncovered; connected video with the camera off shows a text hint; everything
                // else (audio in any state, or video still connecting) shows the peer avatar and
                // name.
                if (isVideo && isConnected && isCameraOn) {
                    // 视频画面已铺满，仅占位
                    Spacer(Modifier.height(1.dp))
                } else if (isVideo && isConnected) {
                    // 视频已接通但摄像头关闭，居中提示
                    Spacer(Modifier.height(72.dp))
                    Text(
                        text = "你已关闭摄像头",
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 14.sp,
                        letterSpacing = 0.5.sp,
                        fontWeight = FontWeight.Light
                    )
                    Spacer(Modifier.height(20.dp))
                } else {
                    // 语音 / 连接中：显示对方头像 + 姓名
                    Spacer(Modifier.height(72.dp))

                    // 对方头像（大）
                    PeerAvatar(
                        faceURL = peerFaceURL,
                        size = 80.dp,
                        background = Color.White.copy(alpha = 0.12f)
                    )

                    Spacer(Modifier.height(20.dp))

                    // 姓名
                    Text(
                        text = peerName.ifBlank { "对方" },
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.3.sp
                    )

                    Spacer(Modifier.height(6.dp))

                    // 通话状态 / 时长
                    AnimatedContent(
                        targetState = isConnected,
                        transitionSpec = { fadeIn() togetherWith fadeOut() }
                    ) { connected ->
                        Text(
                            text = if (connected) formatDuration(duration) else "连接中…",
                            color = Color.White.copy(alpha = if (connected) 0.4f else 0.3f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Light,
                            letterSpacing = 0.8.sp
                        )
                    }
                }

                // The weighted spacer takes all leftover height, pushing ControlsBar and the 52dp
                // gap to the foot of the screen whichever header branch ran above.
                Spacer(Modifier.weight(1f))

                // ── 底部控制条 ─────────────────────────────
                ControlsBar(
                    isVideo        = isVideo,
                    isMuted        = isMuted,
                    isSpeakerOn    = isSpeakerOn,
                    isCameraOn     = isCameraOn,
                    onToggleMute    = { screenModel.toggleMute() },
                    onToggleSpeaker = { screenModel.toggleSpeaker() },
                    onToggleCamera  = { screenModel.toggleCamera() },
                    onSwitchCamera  = { screenModel.switchCamera() },
                    onHangup        = { screenModel.hangup() }
                )

                Spacer(Modifier.height(52.dp))
            }

            // ── 最小化：返回上一页 ─────────────
            CallMinimizeButton(
                onClick = { AppNavigator.pop() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 48.dp)
            )
        }
    }
}

/**
 * Shared palette for the round controls: a 0.12 fill with a 0.9 icon marks an on state, and 0.05
 * with 0.35 marks an off state, so a toggle's look follows its isActive flag alone.
 */
private val ButtonActiveBg: Color = Color.White.copy(alpha = 0.12f)

private val ButtonInactiveBg: Color = Color.White.copy(alpha = 0.05f)

private val ButtonIconActive: Color = Color.White.copy(alpha = 0.9f)

private val ButtonIconInactive: Color = Color.White.copy(alpha = 0.35f)

/**
 * Label tint used by ControlButton and FlipCameraButton; HangupButton repeats the same alpha
 * inline.
 */
private val ButtonLabelColor: Color = Color.White.copy(alpha = 0.5f)

/**
 * Pill caption shown over video, with a 35%-opacity black backing behind the text; the caller's
 * modifier is applied first, so its alignment and padding position the whole pill.
 */
@Composable
fun CallDurationChip(
    text: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.6.sp,
        )
    }
}

/**
 * One row with equal weights: three slots for audio (microphone, hang-up, speaker) and five for
 * video, which adds a camera toggle and a flip button. Bottom alignment lines up the labels even
 * though the hang-up circle is 8dp taller than the others.
 */
@Composable
fun ControlsBar(
    isVideo: Boolean,
    isMuted: Boolean,
    isSpeakerOn: Boolean,
    isCameraOn: Boolean,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onHangup: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // isActive is the inverse of isMuted, so a muted mic renders dimmed and labelled 静音; the
        // callback only requests the toggle, and the look changes only when the caller passes a
        // new isMuted.
        ControlButton(
            icon = Iconsax.Outline.microphone,
            label = if (isMuted) "静音" else "麦克风",
            isActive = !isMuted,
            onClick = onToggleMute,
            modifier = Modifier.weight(1f),
        )

        // Hang-up is the second child, so it is centred in the three-slot audio row but second of
        // five in the video row.
        HangupButton(onClick = onHangup, modifier = Modifier.weight(1f))

        ControlButton(
            icon = Iconsax.Outline.volumeHigh,
            label = if (isSpeakerOn) "扬声器" else "听筒",
            isActive = isSpeakerOn,
            onClick = onToggleSpeaker,
            modifier = Modifier.weight(1f),
        )

        // Camera controls exist only for video calls; without them the row has three slots, and
        // each remaining button takes a third of the width.
        if (isVideo) {
            ControlButton(
                icon = Iconsax.Outline.camera,
                label = if (isCameraOn) "摄像头" else "已关",
                isActive = isCameraOn,
                onClick = onToggleCamera,
                modifier = Modifier.weight(1f),
            )

            FlipCameraButton(onClick = onSwitchCamera, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Round toggle whose colours come from isActive; label doubles as the icon's content description.
 * The remembered interaction source with indication = null removes the ripple, leaving the
 * state-driven colour change as the visible response.
 */
@Composable
private fun ControlButton(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 56.dp,
    iconSize: Dp = 24.dp,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val source = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(buttonSize)
                .clip(CircleShape)
                .background(if (isActive) ButtonActiveBg else ButtonInactiveBg)
                .clickable(interactionSource = source, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(iconSize),
                tint = if (isActive) ButtonIconActive else ButtonIconInactive,
            )
        }
        Spacer(Modifier.height(7.dp))
        // softWrap off and a single line keep a long label from wrapping and growing this column
        // taller than its neighbours.
        Text(
            text = label,
            color = ButtonLabelColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Same structure as ControlButton but fixed: a 64dp red circle with a 26dp icon and no active
 * state, so it looks the same in every call state.
 */
@Composable
private fun HangupButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val source = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Color(0xFFE53935))
                .clickable(interactionSource = source, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.call,
                contentDescription = "挂断",
                modifier = Modifier.size(26.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(7.dp))
        Text(
            text = "挂断",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A one-shot action rather than a toggle, so it always uses the active colours; there is no on or
 * off state to show.
 */
@Composable
private fun FlipCameraButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val source = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(ButtonActiveBg)
                .clickable(interactionSource = source, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.refresh,
                contentDescription = "翻转摄像头",
                modifier = Modifier.size(24.dp),
                tint = ButtonIconActive,
            )
        }
        Spacer(Modifier.height(7.dp))
        Text(
            text = "翻转",
            color = ButtonLabelColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Same three-stop vertical gradient as the audio background in Content; VideoSwapStage uses it
 * wherever a video layer has nothing else to show.
 */
@Composable
private fun CallBackdropGradient(modifier: Modifier = Modifier) {
    val grad = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF0F1123),
            Color(0xFF1A1B2F),
            Color(0xFF0A0A14),
        ),
    )
    Box(modifier = modifier.background(grad))
}

/**
 * Stacks two layers, local first and remote second, each either full-screen or wrapped in the PiP
 * frame depending on remoteOnLarge. Both frames share one pipOffset, so after a swap the other
 * stream appears in the same spot instead of the position resetting.
 */
@Composable
fun VideoSwapStage(
    remoteOnLarge: Boolean,
    isConnected: Boolean,
    isCameraOn: Boolean,
    peerFaceURL: String,
    peerName: String,
    screenWidth: Float,
    screenHeight: Float,
    onToggleSwap: () -> Unit,
) {
    val pipWidth = 120.dp
    val pipHeight = 180.dp
    val density = LocalDensity.current
    // Pixel sizes are needed because the offset and drag deltas are in pixels; for example, at
    // density 3 the 120x180dp frame is 360x540px.
    val pipWidthPx = with(density) { pipWidth.toPx() }
    val pipHeightPx = with(density) { pipHeight.toPx() }

    val marginPx = with(density) { 16.dp.toPx() }
    val bottomGapPx = with(density) { 150.dp.toPx() }
    // Largest top-left position that keeps the frame on screen; coerceAtLeast(0) prevents a
    // negative bound on a screen smaller than the frame, which would make the later coerceIn
    // throw.
    val maxPipX = (screenWidth - pipWidthPx).coerceAtLeast(0f)
    val maxPipY = (screenHeight - pipHeightPx).coerceAtLeast(0f)
    // Start position is 16dp from the right edge, with the frame's bottom 150dp above the screen's
    // bottom. Example at density 3 on 1080x2340px: maxPipX 720, maxPipY 1800, start (720-48,
    // 1800-450) = (672, 1350). With no remember key, this is computed only once.
    val pipOffset = remember {
        mutableStateOf(
            Offset(
                x = (maxPipX - marginPx).coerceAtLeast(0f),
                y = (maxPipY - bottomGapPx).coerceAtLeast(0f),
            ),
        )
    }

    // Whichever stream is in the PiP gets zIndex 2, so the small frame draws above the full-screen
    // layer regardless of child order.
    val localZ = if (remoteOnLarge) 2f else 0f
    val remoteZ = if (!remoteOnLarge) 2f else 0f

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .zIndex(localZ)
                .then(
                    if (remoteOnLarge)
                        pipViewFramework(
                            pipFullWidth = pipWidth,
                            pipFullHeight = pipHeight,
                            tapEnabled = isConnected,
                            pipOffset = pipOffset,
                            maxPipX = maxPipX,
                            maxPipY = maxPipY,
                            onPipToggle = onToggleSwap,
                        )
                    else
                        Modifier.fillMaxSize(),
                ),
        ) {
            // Local layer: a live preview when the camera is on; otherwise the gradient, plus a
            // caption only while local is the small frame. When local is full-screen and the call
            // is connected, Content's Column already shows its own camera-off text.
            if (isCameraOn) {
                LocalVideoRenderer(
                    modifier = Modifier.fillMaxSize(),
                    bridge = RtcCallManager.bridge,
                )
            } else {
                CallBackdropGradient(modifier = Modifier.fillMaxSize())
                if (remoteOnLarge) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "摄像头已关闭",
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .zIndex(remoteZ)
                .then(
                    if (!remoteOnLarge)
                        pipViewFramework(
                            pipFullWidth = pipWidth,
                            pipFullHeight = pipHeight,
                            tapEnabled = isConnected,
                            pipOffset = pipOffset,
                            maxPipX = maxPipX,
                            maxPipY = maxPipY,
                            onPipToggle = onToggleSwap,
                        )
                    else
                        Modifier.fillMaxSize(),
                ),
        ) {
            // Remote layer: once connected, RemoteVideoRenderer gets the bridge and the peerInfo
            // userID, or an empty string when no peer info is set. Before that, a small remote
            // frame shows a placeholder card; a full-screen one shows only the gradient, under the
            // large avatar that Content draws.
            when {
                isConnected -> RemoteVideoRenderer(
                    modifier = Modifier.fillMaxSize(),
                    bridge = RtcCallManager.bridge,
                    userID = RtcCallManager.peerInfo.value?.userID.orEmpty(),
                )
                else ->
                    if (!remoteOnLarge)
                        // Placeholder card for the small remote frame: a 48dp avatar and the peer
                        // name, cut to one ellipsised line inside the 120dp width, or 对方 when the
                        // name is blank.
                        Box(
                            modifier = Modifier.fillMaxSize().background(Color(0xFF1C1C1C)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                PeerAvatar(
                                    faceURL = peerFaceURL,
                                    size = 48.dp,
                                    background = Color.White.copy(alpha = 0.15f),
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = peerName.ifBlank { "对方" },
                                    color = Color.White.copy(alpha = 0.5f),
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = 6.dp),
                                )
                            }
                        }
                    else
                        CallBackdropGradient(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

// Draggable picture-in-picture frame clamped to [0, maxPipX] x [0, maxPipY]; a tap swaps the streams when enabled.
private fun pipViewFramework(
    pipFullWidth: Dp,
    pipFullHeight: Dp,
    tapEnabled: Boolean,
    pipOffset: MutableState<Offset>,
    maxPipX: Float,
    maxPipY: Float,
    onPipToggle: () -> Unit,
): Modifier {
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters: offset moves the frame before it is sized, shadow precedes clip so
    // the clip does not cut it off, and border follows clip to trace the rounded edge. The offset
    // lambda reads pipOffset at placement, so a drag re-places the frame without recomposing.
    return Modifier
        .offset { IntOffset(pipOffset.value.x.roundToInt(), pipOffset.value.y.roundToInt()) }
        .size(pipFullWidth, pipFullHeight)
        .shadow(elevation = 8.dp, shape = shape)
        .clip(shape)
        .border(width = 1.5.dp, color = Color.White.copy(alpha = 0.2f), shape = shape)
        .pointerInput(Unit) {
            // Keyed on Unit, so this gesture loop starts once and keeps the maxPipX and maxPipY it
            // first received. Consuming each change also makes the tap detector drop a press that
            // turned into a drag.
            detectDragGestures { change, drag ->
                change.consume()
                // Adds the drag delta to the current position and clamps each axis; for example, x
                // 700 dragged by +50 gives 750, clamped to 720 on the 1080px example, so the frame
                // stops flush with the right edge.
                val nx = (pipOffset.value.x + drag.x).coerceIn(0f, maxPipX)
                val ny = (pipOffset.value.y + drag.y).coerceIn(0f, maxPipY)
                pipOffset.value = Offset(nx, ny)
            }
        }
        .pointerInput(tapEnabled) {
            // Keyed on tapEnabled, so the detector restarts when the call connects and the checked
            // flag is current; before connection, a tap is received but ignored.
            detectTapGestures { if (tapEnabled) onPipToggle() }
        }
}
