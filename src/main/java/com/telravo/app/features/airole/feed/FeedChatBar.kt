/*
 * Renders a feed chat bottom bar that switches between typing and hold-to-talk, plus a
 * tap-to-dismiss error strip. FeedChatBottomBar owns the mode toggle and two recording flags.
 * HoldToTalkPill reports press start, drag-to-cancel changes and release through callbacks, and
 * its onStateChange copies recording and cancelling into the bar so VoiceWavePanel can float above
 * the row. The draft text is owned by the caller: ChatTextField only forwards edits, focus gains
 * and IME sends. The trailing slot shows a send circle while there is text to send or a send is
 * running, and a "more" button otherwise.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.ui.registerImeTapRegion

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.AddCircle
import io.github.rabehx.iconsax.outline.Call
import io.github.rabehx.iconsax.outline.Keyboard
import io.github.rabehx.iconsax.outline.Send2
import io.github.rabehx.iconsax.outline.VoiceCricle

import kotlinx.coroutines.delay

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

// 底栏控件尺寸与配色
private val BAR_BUTTON_SIZE = 44.dp
private val BAR_FIELD_HEIGHT = 44.dp
private val BAR_ICON_SIZE = 20.dp
private val BAR_RING_STROKE = 1.25.dp
private val BAR_RING_GLYPH_SIZE = 13.dp
private val BAR_PADDING = 5.dp
/**
 * 44dp field plus 5dp padding on both sides gives 54dp, so the padded row exactly fills the
 * fixed-height Box in FeedChatBottomBar.
 */
private val BAR_HEIGHT = BAR_FIELD_HEIGHT + BAR_PADDING * 2
private val INPUT_BAR_SHAPE = RoundedCornerShape(16.dp)
private val BAR_BACKGROUND = Color.White.copy(alpha = 0.10f)
private val BAR_ICON_TINT = Color.White.copy(alpha = 0.92f)
private val FIELD_TEXT = Color.White.copy(alpha = 0.97f)
private val FIELD_PLACEHOLDER = Color.White.copy(alpha = 0.4f)
private val PILL_LABEL = Color.White.copy(alpha = 0.92f)
private val ACCENT_BRUSH =
    Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF)))
/**
 * Two equal stops make a flat color, but as a Brush it can be swapped with ACCENT_BRUSH in the
 * same background(Brush) call.
 */
private val IDLE_BRUSH =
    Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0.16f)))

/**
 * 提问底栏：语音通话 + 按住说话 / 文本输入 + 输入切换 + 更多；文本态发送按钮为渐变圈。
 *
 * @param transcribing 录音转写中
 */
@Composable
internal fun FeedChatBottomBar(
    draft: String,
    sending: Boolean,
    transcribing: Boolean,
    voiceUnavailable: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onCall: () -> Unit,
    onFocus: () -> Unit,
    onMore: () -> Unit,
    onVoicePressStart: () -> Unit,
    onVoicePressEnd: (cancelled: Boolean) -> Unit,
    /** 实时音频振幅 0~1，仅语音录音波形面板消费 */
    voiceAmplitude: () -> Float = { 0f },
    modifier: Modifier = Modifier,
) {
    // Mode is local remembered state, not hoisted, so it resets to text mode whenever the bar
    // leaves composition.
    var isVoiceMode by remember { mutableStateOf(false) }
    // 录音状态（由按住说话 pill 回调同步）——用于驱动中央波形面板
    var isRecording by remember { mutableStateOf(false) }
    // Mirrors the pill's drag state and is only read while isRecording is true.
    var isCancelling by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Whitespace-only drafts count as empty, e.g. "   " gives canSend = false; a send in flight
    // also blocks sending.
    val canSend = !sending && draft.isNotBlank()

    // 固定高度的底栏行；语音录音中在其上方浮一个全宽波形面板
    Box(modifier = modifier.fillMaxWidth().height(BAR_HEIGHT)) {
    // The panel is aligned to the Box top and then shifted up 58 + 10 = 68dp, so it spans 68dp to
    // 10dp above the bar, leaving a 10dp gap; the Box does not clip, so it stays visible outside
    // its bounds.
    if (isRecording) {
        VoiceWavePanel(
            cancelled = isCancelling,
            amplitude = voiceAmplitude,
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = -(WAVE_PANEL_HEIGHT + 10.dp)),
        )
    }
    // Padding is applied after background, so the 5dp inset sits inside the tinted rounded
    // rectangle.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(INPUT_BAR_SHAPE)
                .background(BAR_BACKGROUND)
                .padding(BAR_PADDING),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BarIconButton(Iconsax.Outline.Call, "语音通话", onClick = onCall)

        // Only one of the pill and the field is composed at a time, so switching modes disposes
        // the other one's remembered state (hold, cancel and focus flags).
        if (isVoiceMode) {
            HoldToTalkPill(
                transcribing = transcribing,
                unavailable = voiceUnavailable,
                onPressStart = onVoicePressStart,
                onPressEnd = onVoicePressEnd,
                onStateChange = { recording, cancelled ->
                    isRecording = recording
                    isCancelling = cancelled
                },
                modifier = Modifier.weight(1f),
            )
        } else {
            ChatTextField(
                draft = draft,
                sending = sending,
                canSend = canSend,
                onDraftChange = onDraftChange,
                onSend = onSend,
                onFocus = onFocus,
                modifier = Modifier.weight(1f),
            )
        }

        // Entering voice mode clears focus so the soft keyboard closes; going back to text mode
        // does not request focus.
        BarIconButton(
            if (isVoiceMode) Iconsax.Outline.Keyboard else Iconsax.Outline.VoiceCricle,
            if (isVoiceMode) "切换键盘输入" else "切换语音输入",
            onClick = {
                isVoiceMode = !isVoiceMode
                if (isVoiceMode) focusManager.clearFocus()
            },
            ringed = true,
        )

        // While sending, canSend is false, so the circle stays but is disabled and shows a spinner
        // instead of being replaced by "more".
        if (canSend || sending) {
            SendCircleButton(sending, enabled = canSend, onClick = onSend)
        } else {
            BarIconButton(Iconsax.Outline.AddCircle, "更多", onClick = onMore)
        }
    }
    }
}

// 中央波形面板几何：胶囊背景，横向排列的细竖条随振幅跳动
private const val WAVE_BAR_COUNT = 25
/**
 * 25 bars sampled every 70ms show about 1.75s of history.
 */
private const val WAVE_SAMPLE_MS = 70L
private val WAVE_PANEL_HEIGHT = 58.dp
private val WAVE_BAR_WIDTH = 3.5.dp
private val WAVE_BAR_GAP = 3.dp
private val WAVE_BAR_MIN = 3.dp
private val WAVE_BAR_MAX = 30.dp
private val WAVE_BRUSH = Brush.verticalGradient(listOf(Color(0xFFE4DAFF), Color(0xFF8B6BFF)))
private val WAVE_CANCEL_BRUSH = Brush.verticalGradient(listOf(Color(0xFFFFC2C6), Color(0xFFE5484D)))
private val VOICE_CANCEL_THRESHOLD = 60.dp

/** 语音录音中的中央波形面板：浮于底栏上方，随实时振幅跳动；取消时整体转红提示。 */
@Composable
private fun VoiceWavePanel(
    cancelled: Boolean,
    amplitude: () -> Float,
    modifier: Modifier = Modifier,
) {
    // 滚动振幅缓冲：每 WAVE_SAMPLE_MS 由实时振幅推入一根新棒；
    // 采样抛错时 runCatching 只降级本根，不会中断采样协程。
    val readLevel by rememberUpdatedState(amplitude)
    // Starts with all zeros, so every bar begins at WAVE_BAR_MIN.
    var samples by remember { mutableStateOf(List(WAVE_BAR_COUNT) { 0f }) }
    // Runs only while the panel is composed; when isRecording turns false the panel leaves
    // composition and the loop is cancelled at its delay.
    LaunchedEffect(Unit) {
        while (true) {
            // 振幅取不到时降级为零值
            val value = runCatching { readLevel() }.getOrDefault(0f).coerceIn(0f, 1f)
            // Dropping the oldest value and appending the newest keeps exactly WAVE_BAR_COUNT
            // entries, scrolling from right to left.
            samples = samples.drop(1) + value
            delay(WAVE_SAMPLE_MS)
        }
    }
    // The centered spacedBy arrangement keeps the bar group in the middle: 25 × 3.5dp + 24 × 3dp =
    // 159.5dp wide.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(WAVE_PANEL_HEIGHT)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black.copy(alpha = 0.62f))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(WAVE_BAR_GAP, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The brush is chosen on each recomposition, so all bars turn red as soon as cancelled
        // flips.
        val style = if (cancelled) WAVE_CANCEL_BRUSH else WAVE_BRUSH
        samples.forEachIndexed { index, value ->
            // 中间略高的正弦包络；sqrt 提升小音量可见度
            val envelope = 0.45f + 0.55f * sin((index + 0.5) * PI / samples.size).toFloat()
            // For value 0.25, sqrt gives 0.5, so the center bar is 3 + 27 × 0.5 × 1 = 16.5dp;
            // value 0 stays at 3dp, and value 1 at the center reaches 30dp, which fits the 58dp
            // panel.
            val height = WAVE_BAR_MIN + (WAVE_BAR_MAX - WAVE_BAR_MIN) * sqrt(value).toFloat() * envelope
            Box(
                modifier =
                    Modifier
                        .width(WAVE_BAR_WIDTH)
                        .height(height)
                        .clip(RoundedCornerShape(999.dp))
                        .background(style),
            )
        }
    }
}

/** 底栏图标按钮：44dp 命中区，tint=BAR_ICON_TINT。ringed=true 时图标外包小圆环。 */
@Composable
private fun BarIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    ringed: Boolean = false,
) {
    // The whole 44dp box is the tap target; indication = null removes the ripple.
    Box(
        modifier =
            Modifier
                .size(BAR_BUTTON_SIZE)
                .clip(RoundedCornerShape(999.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The ringed variant draws a 20dp circle outline and shrinks the glyph to 13dp so it sits
        // inside the ring.
        if (ringed) {
            Box(
                modifier = Modifier.size(BAR_ICON_SIZE).border(BAR_RING_STROKE, BAR_ICON_TINT, RoundedCornerShape(999.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription, modifier = Modifier.size(BAR_RING_GLYPH_SIZE), tint = BAR_ICON_TINT)
            }
        } else {
            Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(BAR_ICON_SIZE), tint = BAR_ICON_TINT)
        }
    }
}

/**
 * A single-line text field with an overlaid placeholder; the text and the send action come from
 * the caller.
 */
@Composable
private fun ChatTextField(
    draft: String,
    sending: Boolean,
    canSend: Boolean,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onFocus: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The focus lambda is built once with the modifier, so it reads the latest onFocus through
    // this state instead of the one captured at first composition.
    val currentOnFocus by rememberUpdatedState(onFocus)
    // 记录上次焦点状态，只在"获得焦点"的跳变时回调 onFocus
    var hasFocus by remember { mutableStateOf(false) }
    Box(
        modifier = modifier.height(BAR_FIELD_HEIGHT).padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Uses isEmpty, not isBlank, so a single space hides the placeholder even though canSend
        // stays false.
        if (draft.isEmpty()) {
            Text("自由输入…", color = FIELD_PLACEHOLDER, fontSize = 15.sp)
        }
        // Disabled while sending, so editing and IME actions pause until the send finishes.
        BasicTextField(
            value = draft,
            onValueChange = onDraftChange,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onFocusChanged { state ->
                        val focusedNow = state.isFocused
                        // onFocusChanged also reports the initial unfocused state; since hasFocus
                        // starts false, that report is not counted as a gain.
                        val gained = focusedNow && !hasFocus
                        if (gained) currentOnFocus()
                        hasFocus = focusedNow
                    }.registerImeTapRegion(),
            enabled = !sending,
            textStyle = TextStyle(color = FIELD_TEXT, fontSize = 15.sp, lineHeight = 21.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions =
                remember(canSend, onSend) {
                    // The actions are rebuilt when canSend or onSend changes; pressing IME Send
                    // with a blank draft does nothing.
                    KeyboardActions(onSend = {
                        if (canSend) onSend()
                    })
                },
            singleLine = true,
            maxLines = 1,
            cursorBrush = SolidColor(FIELD_TEXT),
        )
    }
}

/** 文本态发送按钮：可发送态高亮渐变圈，发送中转圈，不可发送时灰态。 */
@Composable
private fun SendCircleButton(
    sending: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The background and clickable both follow enabled, so taps are ignored while the circle is
    // grey.
    Box(
        modifier =
            Modifier
                .size(BAR_BUTTON_SIZE)
                .clip(RoundedCornerShape(999.dp))
                .background(if (enabled) ACCENT_BRUSH else IDLE_BRUSH)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The bar passes enabled = canSend, which is false during a send, so the spinner always
        // sits on the idle background.
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(15.dp),
                color = BAR_ICON_TINT,
                strokeWidth = 1.8.dp,
            )
        } else {
            Icon(
                Iconsax.Outline.Send2,
                contentDescription = "发送",
                modifier = Modifier.size(18.dp),
                tint = if (enabled) Color.White else Color.White.copy(alpha = 0.45f),
            )
        }
    }
}

/**
 * Tracks one press at a time: press down starts recording, dragging up past the threshold arms
 * cancel, and release ends recording with the cancel flag.
 */
@Composable
private fun HoldToTalkPill(
    transcribing: Boolean,
    unavailable: Boolean,
    onPressStart: () -> Unit,
    onPressEnd: (cancelled: Boolean) -> Unit,
    onStateChange: (recording: Boolean, cancelling: Boolean) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // True from press down until the drag ends; drives the accent background and the
    // release-to-send label.
    var isHolding by remember { mutableStateOf(false) }
    // 拖出取消阈值：按下后上滑超过此距离 → 取消
    val cancelThresholdPx = with(LocalDensity.current) { VOICE_CANCEL_THRESHOLD.toPx() }
    // 是否处于"即将取消"状态（上滑越阈值）：转为红色并提示"松开取消"
    var isCancelling by remember { mutableStateOf(false) }
    // The gesture coroutine restarts only when transcribing or unavailable changes, so these
    // callbacks are read through updated state to avoid calling stale lambdas captured earlier.
    val currentOnPressStart by rememberUpdatedState(onPressStart)
    val currentOnPressEnd by rememberUpdatedState(onPressEnd)
    val currentOnStateChange by rememberUpdatedState(onStateChange)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier =
            modifier
                .height(BAR_FIELD_HEIGHT)
                .clip(RoundedCornerShape(BAR_FIELD_HEIGHT / 2))
                .then(
                    // 录音不可用：轻点仍回调 onPressStart
                    if (unavailable) {
                        // When unavailable, the gesture block below returns early, so this tap is
                        // the only input and calls onPressStart with no matching onPressEnd.
                        Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { currentOnPressStart() },
                        )
                    } else {
                        Modifier
                    },
                ).background(
                    when {
                        // The first matching case wins: unavailable beats cancelling, and
                        // cancelling beats holding.
                        unavailable -> Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.08f)))
                        isCancelling -> Brush.horizontalGradient(listOf(Color(0xFFE5484D), Color(0xFFFF7A7F)))
                        isHolding -> ACCENT_BRUSH
                        else -> SolidColor(Color.Transparent)
                    },
                ).pointerInput(transcribing, unavailable) {
                    // pointerInput restarts whenever its keys change; returning here installs no
                    // press handler while transcribing or unavailable.
                    if (transcribing || unavailable) return@pointerInput
                    awaitPointerEventScope {
                        while (true) {
                            // requireUnconsumed = false lets a press that another modifier already
                            // consumed still start recording.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            if (down.pressed) {
                                // 以按下点为上滑取消基准
                                val startY = down.position.y
                                isHolding = true
                                isCancelling = false
                                currentOnStateChange(true, false)
                                currentOnPressStart()
                                // 跟踪手指：每次 move 重算是否越过取消阈值（双向切换），
                                // 向上拖过阈值变红"即将取消"，拖回则恢复可发送状态
                                drag(down.id) { change ->
                                    val nowCancel = (change.position.y - startY) < -cancelThresholdPx
                                    // The state change is reported only when the flag flips, not
                                    // on every move event.
                                    if (nowCancel != isCancelling) {
                                        isCancelling = nowCancel
                                        currentOnStateChange(true, nowCancel)
                                    }
                                    // Consuming each move keeps enclosing scroll or drag handlers
                                    // from acting on the same gesture.
                                    change.consume()
                                }
                                // The flag is captured before the reset below; drag returns when
                                // the pointer lifts or the gesture is cancelled, and both cases
                                // are treated as release.
                                val cancelled = isCancelling
                                isHolding = false
                                isCancelling = false
                                // The bar is told recording stopped before onPressEnd runs, so the
                                // wave panel is removed first.
                                currentOnStateChange(false, false)
                                // 松手：处于取消阈值外则丢弃，否则转写发送
                                currentOnPressEnd(cancelled)
                            }
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // The label follows the same priority as the background, except that transcribing shows
        // its own text.
        Text(
            text =
                when {
                    unavailable -> "语音输入暂不可用"
                    transcribing -> "识别中…"
                    isCancelling -> "松开取消"
                    isHolding -> "松开发送"
                    else -> "按住说话"
                },
            color =
                when {
                    // Holding and cancelling force white text; neither can be true while
                    // unavailable, because no gesture handler is installed in that state.
                    isHolding || isCancelling -> Color.White
                    unavailable -> PILL_LABEL.copy(alpha = 0.45f)
                    else -> PILL_LABEL
                },
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 错误条：整条可点，点击即关闭。 */
@Composable
internal fun FeedChatErrorBar(
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is the dismiss target, with no ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x33E5484D))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets long messages wrap while the trailing label keeps its place at the end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color(0xFFFF9EA6),
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.width(8.dp))
        // The trailing label is only visual; a tap anywhere on the row dismisses the bar.
        Text(
            text = "知道了",
            color = Color(0xFFFF9EA6).copy(alpha = 0.75f),
            fontSize = 11.sp,
        )
    }
}
