/*
 * Shows a draggable floating window for an ongoing one-to-one or group call whenever that call's
 * own page is not the top screen. Tapping the window navigates back to the call.
 * RtcCallFloatingHost reads state flows from RtcCallManager and GroupCallManager and picks which
 * call to show; the group call wins when both qualify. It then derives the name, type label and
 * status text, and chooses either the tall video window (one-to-one video only) or the pill. Both
 * windows hand dragging, clamping and edge snapping to DraggableFloatingWindow, which keeps their
 * x/y Animatables and snapped-edge state. restoreCall either pops back to an existing call page or
 * pushes a new one.
 */
package com.telravo.app.features.rtc

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CallType
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.currentTimeMillis
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.call
import io.github.rabehx.iconsax.outline.closeCircle
import io.github.rabehx.iconsax.outline.mirroringScreen
import io.github.rabehx.iconsax.outline.video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 将悬浮窗吸附到指定的左/右边缘。
 */
suspend fun snapToFloatingEdge(
    fromEdge: FloatingEdge,
    offsetX: Animatable<Float, AnimationVector1D>,
    maxX: Float,
) {
    // Jumps without animation to x = 0 for LEFT or x = maxX for RIGHT. NONE leaves the offset
    // unchanged.
    when (fromEdge) {
        FloatingEdge.LEFT -> offsetX.snapTo(0f)
        FloatingEdge.RIGHT -> offsetX.snapTo(maxX)
        else -> {}
    }
}

/**
 * 拖拽悬浮窗口，位置限制在可用范围内。
 */
suspend fun dragFloatingWindow(
    dragAmount: Offset,
    offsetX: Animatable<Float, AnimationVector1D>,
    minX: Float,
    maxX: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    maxY: Float,
) {
    // Adds the drag delta and then clamps it. x may go below 0, down to minX, but y stays within
    // 0..maxY so the window never leaves the top or bottom. Example: y = 10 and dragAmount.y = -30
    // gives -20, which is clamped to 0.
    offsetX.snapTo((offsetX.value + dragAmount.x).coerceIn(minX, maxX))
    offsetY.snapTo((offsetY.value + dragAmount.y).coerceIn(0f, maxY))
}

// 视为通话进行中的状态
private val ACTIVE_CALL_STATES = setOf(
    RtcCallState.CALLING, RtcCallState.RINGING, RtcCallState.CONNECTING, RtcCallState.CONNECTED,
)

/**
 * 全局通话悬浮窗宿主（单聊 + 群通话）：对应通话页不在前台时，为进行中的通话显示可拖动悬浮窗，
 * 点击悬浮窗回到对应通话页。
 */
@Composable
fun RtcCallFloatingHost(navigator: Navigator) {
    // 同时观察单聊与群聊两个会话状态机
    val state by RtcCallManager.state.collectAsState()
    // Each collectAsState recomposes the host when its flow emits, so the visibility and the texts
    // below always follow the managers.
    val groupState by GroupCallManager.state.collectAsState()
    val callType by RtcCallManager.callType.collectAsState()
    val groupCallType by GroupCallManager.callType.collectAsState()
    val peerInfo by RtcCallManager.peerInfo.collectAsState()
    val groupName by GroupCallManager.groupName.collectAsState()
    val startTimeMs by RtcCallManager.startTimeMs.collectAsState()
    val groupStartTimeMs by GroupCallManager.startTimeMs.collectAsState()

    // 当前位于哪一类通话页（单聊 CallScreen/InCallScreen、群聊 GroupCallScreen/GroupInCallScreen）
    val lastScreen = navigator.lastItem
    val singleActive = state in ACTIVE_CALL_STATES
    val groupActive = groupState in ACTIVE_CALL_STATES
    // 对应通话页在前台时不显示悬浮窗
    val onCallPage = lastScreen is CallScreen || lastScreen is InCallScreen
    val onGroupPage = lastScreen is GroupCallScreen || lastScreen is GroupInCallScreen

    // 两路都需显示时，悬浮窗展示群通话
    val showSingle = singleActive && !onCallPage
    val showGroup = groupActive && !onGroupPage
    val visible = showSingle || showGroup
    val singleOnly = showSingle && !showGroup

    // 通话结束且对应通话页不在前台时，延迟 1.2 秒后若仍为 ENDED 则重置 Manager 状态
    LaunchedEffect(state, onCallPage) {
        if (state == RtcCallState.ENDED && !onCallPage) {
            delay(1200)
            if (RtcCallManager.state.value == RtcCallState.ENDED) RtcCallManager.reset()
        }
    }
    LaunchedEffect(groupState, onGroupPage) {
        if (groupState == RtcCallState.ENDED && !onGroupPage) {
            delay(1200)
            if (GroupCallManager.state.value == RtcCallState.ENDED) GroupCallManager.reset()
        }
    }

    // Nothing below is composed while hidden, so the ticker and the window leave composition and
    // their coroutines are cancelled.
    if (!visible) return

    // 当前时间每秒刷新一次，用于计算通话时长
    val nowMs by remember { mutableStateOf(0L) }.let { st ->
        LaunchedEffect(visible) {
            while (visible) {
                st.value = currentTimeMillis()
                delay(1000)
            }
        }
        st
    }

    // 取当前悬浮窗代表的那一路通话数据
    val displayState = if (showGroup) groupState else state
    val displayType = if (showGroup) groupCallType else callType
    // A blank group name falls back to "群聊", and a null or blank peer nickname falls back to "对方".
    val displayName =
        if (showGroup) groupName.ifBlank { "群聊" } else peerInfo?.nickname.takeIf { !it.isNullOrBlank() } ?: "对方"
    val displayStartMs = if (showGroup) groupStartTimeMs else startTimeMs

    // CONNECTING counts as connected, so the timer runs during connecting too. Example: a start of
    // 10_000 and now = 75_500 give 65_500 / 1000 = 65 s.
    val isConnected = displayState == RtcCallState.CONNECTED || displayState == RtcCallState.CONNECTING
    val durationSec = if (isConnected) {
        ((nowMs - displayStartMs) / 1000).coerceAtLeast(0L)
    } else {
        0L
    }
    // CALLING and RINGING show fixed text. CONNECTING and CONNECTED show the formatted duration.
    // Other states get durationSec = 0.
    val statusText = when (displayState) {
        RtcCallState.CALLING -> "正在呼叫…"
        RtcCallState.RINGING -> "来电…"
        else -> formatDuration(durationSec)
    }
    val typeLabel = when (displayType) {
        CallType.VIDEO -> if (showGroup) "群视频通话" else "视频通话"
        CallType.VOICE -> if (showGroup) "群语音通话" else "语音通话"
    }

    // constraints give the host's maximum size in pixels, which the window uses as its drag
    // bounds.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val screenWidthPx = constraints.maxWidth.toFloat()
        val screenHeightPx = constraints.maxHeight.toFloat()

        // The tall video window is used only for a one-to-one video call with no group call
        // showing. A group video call uses the pill.
        if (singleOnly && callType == CallType.VIDEO) {
            VideoFloatingWindow(
                screenWidthPx = screenWidthPx,
                screenHeightPx = screenHeightPx,
                isConnected = isConnected,
                peerFaceURL = peerInfo?.faceURL.orEmpty(),
                peerName = displayName,
                durationText = statusText,
                onRestore = { restoreCall() },
                onHangup = { RtcCallManager.hangup() },
            )
        } else {
            // showGroup is read when the lambda is built, so the hangup goes to the manager of the
            // call being shown.
            PillFloatingWindow(
                screenWidthPx = screenWidthPx,
                screenHeightPx = screenHeightPx,
                displayName = displayName,
                typeLabel = typeLabel,
                statusText = statusText,
                displayType = displayType,
                onRestore = { restoreCall() },
                onHangup = {
                    if (showGroup) GroupCallManager.hangup() else RtcCallManager.hangup()
                },
            )
        }
    }
}

/** 一键返回当前通话页（已离开通话页时重新 push 对应通话页）。群通话优先于单聊。 */
private fun restoreCall() {
    // An active group call is chosen over a single call, unless a group page is already in front
    // while a single call is active.
    val navigator = AppNavigator.current()
    // Reads the managers' current values directly, because this runs from a click and not during
    // composition.
    val single = RtcCallManager.state.value
    val group = GroupCallManager.state.value
    val singleActive = single in ACTIVE_CALL_STATES
    val onGroupPage = navigator.lastItem.let { it is GroupCallScreen || it is GroupInCallScreen }
    // Example: single call CONNECTED, group call RINGING, GroupCallScreen on top. Here groupActive
    // is false, so the target becomes InCallScreen.
    val groupActive = group in ACTIVE_CALL_STATES && !(singleActive && onGroupPage)

    // Checked in order: a connected or connecting group call goes to GroupInCallScreen, any other
    // active group call goes to GroupCallScreen, and then the same two steps apply to the single
    // call. If nothing is active, the function returns without navigating.
    val targetScreen = when {
        groupActive && (group == RtcCallState.CONNECTED || group == RtcCallState.CONNECTING) ->
            GroupInCallScreen()
        // The flag passed is true only when the group call is RINGING.
        groupActive -> GroupCallScreen(group == RtcCallState.RINGING)
        singleActive && (single == RtcCallState.CONNECTED || single == RtcCallState.CONNECTING) ->
            InCallScreen()
        singleActive -> CallScreen(single == RtcCallState.RINGING)
        else -> return
    }

    // Either page of the chosen kind counts, so returning from a ringing page does not push a
    // second call page.
    val isTarget: (Screen) -> Boolean = if (groupActive) {
        { it is GroupCallScreen || it is GroupInCallScreen }
    } else {
        { it is CallScreen || it is InCallScreen }
    }
    // If a matching page is anywhere in the stack, popUntil removes the screens above it and
    // targetScreen is not used. Otherwise targetScreen is pushed.
    val alreadyOnPage = navigator.items.any(isTarget)
    if (alreadyOnPage) {
        navigator.popUntil(isTarget)
    } else {
        navigator.push(targetScreen)
    }
}

/**
 * 通话页使用的圆形“收起”按钮。
 */
@Composable
fun CallMinimizeButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // indication = null with a remembered interaction source gives a click with no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Iconsax.Outline.mirroringScreen,
            contentDescription = "收起",
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.92f),
        )
    }
}

/**
 * 可拖动、可贴边收起的悬浮窗壳。
 *  - 拖动时跟手；松手若靠近左/右边缘则收起为一条窄边；
 *  - 已贴边时点击展开回来。
 */
@Composable
private fun DraggableFloatingWindow(
    windowWidth: Dp,
    windowHeight: Dp,
    screenWidthPx: Float,
    screenHeightPx: Float,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The scope launches the position animations from gesture and click callbacks, which are not
    // suspend functions.
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Window size in pixels, used for the bounds and for the window's centre on release.
    val wPx = with(density) { windowWidth.toPx() }
    val hPx = with(density) { windowHeight.toPx() }
    // 贴边阈值：窗口中心距屏幕左/右边缘 56dp 以内即吸边
    val edgeThresholdPx = with(density) { 56.dp.toPx() }
    // 允许窗口超出屏幕左/右边缘的距离
    val slackPx = with(density) { 64.dp.toPx() }
    // 收起后在屏幕边露出的窄边宽度
    val peekWidthPx = with(density) { 32.dp.toPx() }

    val defaultX = with(density) { 12.dp.toPx() }
    val defaultY = with(density) { 96.dp.toPx() }

    // minX is -slack and maxX is screen - window + slack, so the window can hang 64dp past either
    // side. Example at density 3: screen 1080px and pill 648px give minX = -192 and maxX = 624.
    // maxY keeps the whole window on screen vertically.
    val minX = -slackPx
    val maxX = (screenWidthPx - wPx + slackPx).coerceAtLeast(0f)
    val maxY = (screenHeightPx - hPx).coerceAtLeast(0f)

    // Remembered without keys, so the position survives recomposition. It starts again at (12dp,
    // 96dp) whenever this window re-enters composition, for example after being hidden.
    val x = remember { Animatable(defaultX) }
    val y = remember { Animatable(defaultY) }
    val snappedEdge = remember { mutableStateOf(FloatingEdge.NONE) }

    // 点击交互源
    val interactionSource = remember { MutableInteractionSource() }

    // The offset lambda reads x and y during layout, so animating them moves the window without
    // recomposing it.
    Box(
        modifier = Modifier
            .offset { IntOffset(x.value.roundToInt(), y.value.roundToInt()) }
            .size(windowWidth, windowHeight)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                // A tap on a snapped window only brings it back on screen. A tap on an expanded
                // window restores the call.
                if (snappedEdge.value != FloatingEdge.NONE) {
                    expandFromEdge(scope, snappedEdge, x, maxX)
                } else {
                    onTap()
                }
            }
            .pointerInput(minX, maxX, maxY, screenWidthPx) {
                detectDragGestures(
                    onDragStart = {
                        if (snappedEdge.value != FloatingEdge.NONE) {
                            // 已贴边时开始拖动，先退出贴边状态并展开回屏幕内
                            val prev = snappedEdge.value
                            snappedEdge.value = FloatingEdge.NONE
                            scope.launch {
                                when (prev) {
                                    FloatingEdge.LEFT -> x.animateTo(0f, tween(260, easing = FastOutSlowInEasing))
                                    FloatingEdge.RIGHT -> x.animateTo(maxX, tween(260, easing = FastOutSlowInEasing))
                                    else -> Unit
                                }
                            }
                        }
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        scope.launch {
                            x.snapTo((x.value + dragAmount.x).coerceIn(minX, maxX))
                            y.snapTo((y.value + dragAmount.y).coerceIn(0f, maxY))
                        }
                    },
                    onDragEnd = {
                        val cx = x.value + wPx / 2f
                        when {
                            cx <= edgeThresholdPx -> {
                                snappedEdge.value = FloatingEdge.LEFT
                                // The snapped x lies outside minX..maxX. Only drags are clamped,
                                // not these animations.
                                scope.launch { x.animateTo(-wPx + peekWidthPx, tween(260, easing = FastOutSlowInEasing)) }
                            }
                            cx >= screenWidthPx - edgeThresholdPx -> {
                                snappedEdge.value = FloatingEdge.RIGHT
                                scope.launch { x.animateTo(screenWidthPx - peekWidthPx, tween(260, easing = FastOutSlowInEasing)) }
                            }
                            else -> snappedEdge.value = FloatingEdge.NONE
                        }
                    },
                    onDragCancel = {
                        if (snappedEdge.value != FloatingEdge.NONE) {
                            expandFromEdge(scope, snappedEdge, x, maxX)
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

// 从贴边状态展开回屏幕内
private fun expandFromEdge(
    scope: CoroutineScope,
    snappedEdge: MutableState<FloatingEdge>,
    x: Animatable<Float, AnimationVector1D>,
    maxX: Float,
) {
    // Takes the edge and clears it first, then animates for 260 ms to x = 0 or maxX as it is at
    // call time. NONE does nothing.
    val edge = snappedEdge.value
    snappedEdge.value = FloatingEdge.NONE
    scope.launch {
        when (edge) {
            FloatingEdge.LEFT -> x.animateTo(0f, tween(260, easing = FastOutSlowInEasing))
            FloatingEdge.RIGHT -> x.animateTo(maxX, tween(260, easing = FastOutSlowInEasing))
            else -> Unit
        }
    }
}

/**
 * 视频通话悬浮窗（100x150dp）：接通后显示远端画面，未接通时显示对方头像和名称；
 * 底部显示通话时长，右上角为挂断按钮。
 */
@Composable
private fun VideoFloatingWindow(
    screenWidthPx: Float,
    screenHeightPx: Float,
    isConnected: Boolean,
    peerFaceURL: String,
    peerName: String,
    durationText: String,
    onRestore: () -> Unit,
    onHangup: () -> Unit,
) {
    // 视频窄窗：宽 100dp、高 150dp
    val winWidth = 100.dp
    // A fixed 100 x 150dp. At density 3 that is 300px wide, so the window can reach cx = 972 + 150
    // and snap right.
    val winHeight = 150.dp

    DraggableFloatingWindow(
        windowWidth = winWidth,
        windowHeight = winHeight,
        screenWidthPx = screenWidthPx,
        screenHeightPx = screenHeightPx,
        onTap = onRestore,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .shadow(elevation = 8.dp, shape = RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF111111))
                .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // 接通后显示远端视频；未接通时显示头像
            if (isConnected) {
                // Shown for CONNECTING as well as CONNECTED, since isConnected includes both.
                FloatingRemoteVideoRenderer(Modifier.fillMaxSize(), RtcCallManager.bridge)
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Before the call connects, the peer's avatar and name fill the window.
                    PeerAvatar(peerFaceURL, 48.dp, Color.White.copy(alpha = 0.15f))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        peerName.ifBlank { "对方" },
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 6.dp),
                    )
                }
            }

            // 底部：通话时长
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f)),
                        ),
                    )
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Carries statusText, so it shows "正在呼叫…" or "来电…" before connecting and the
                // duration afterwards.
                Text(
                    durationText,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // 右上角：挂断
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onHangup,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.closeCircle,
                    contentDescription = "挂断",
                    modifier = Modifier.size(13.dp),
                    tint = Color.White.copy(alpha = 0.9f),
                )
            }
        }
    }
}

/**
 * 胶囊形悬浮窗：左侧通话类型图标，中间名称与“通话类型 · 状态”，右侧挂断按钮。
 */
@Composable
private fun PillFloatingWindow(
    screenWidthPx: Float,
    screenHeightPx: Float,
    displayName: String,
    typeLabel: String,
    statusText: String,
    displayType: CallType,
    onRestore: () -> Unit,
    onHangup: () -> Unit,
) {
    // 胶囊窗：216dp 宽 × 60dp 高
    val winWidth = 216.dp
    // A fixed 216 x 60dp. These sizes set the drag bounds and the snap position in
    // DraggableFloatingWindow.
    val winHeight = 60.dp

    DraggableFloatingWindow(
        windowWidth = winWidth,
        windowHeight = winHeight,
        screenWidthPx = screenWidthPx,
        screenHeightPx = screenHeightPx,
        onTap = onRestore,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .shadow(elevation = 8.dp, shape = RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xF20A0A0A))
                .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(20.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // 通话类型小图标（视频/语音）
            Icon(
                imageVector = if (displayType == CallType.VIDEO) Iconsax.Outline.video else Iconsax.Outline.call,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            // The spacers on either side of the text column keep the icon and the hangup button
            // apart from the text.
            Spacer(Modifier.width(8.dp))

            // 名称 + 通话类型 · 状态
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    displayName,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Example: a ringing group voice call reads "群语音通话 · 来电…".
                Text(
                    "$typeLabel · $statusText",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Light,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))

            // 挂断按钮
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.15f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onHangup,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.closeCircle,
                    contentDescription = "挂断",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White.copy(alpha = 0.9f),
                )
            }
        }
    }
}
