/*
 * Renders the chat screen's bottom input bar: an optional quote preview, then a fixed-height
 * rounded field that holds either a single-line text input or a press-and-hold voice area,
 * followed by round action buttons. Which buttons appear depends on voice mode, the disabled flag
 * and whether the text is blank. ChatBottomBar owns only the voice/text toggle, while the text,
 * the quote and every action are hoisted to the caller through callbacks. Each button passes
 * through BarIconButton, which sizes it and optionally rings it, then BarGlyphContent, which sends
 * Iconsax vectors to Icon and the hand-drawn glyphs to drawBarGlyph on a Canvas. Voice gestures go
 * to detectVoiceRecordGesture inside a pointerInput block that reads its callbacks through
 * rememberUpdatedState.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.chat.MessageItemUI

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.keyboard
import io.github.rabehx.iconsax.outline.send2

import kotlinx.coroutines.launch

// 底栏高度由按钮直径与上下内边距决定 —— 改它们即改栏高、按钮随动居中。
private val BAR_ICON_SIZE = 40.dp   // 操作栏按钮直径
/**
 * Glyph size for an unringed button (only the send button). It also serves as RING_SIZE, so rings
 * and unringed glyphs share one 22dp footprint.
 */
private val BAR_GLYPH_SIZE = 22.dp  // 不带圈（发送）glyph 的渲染尺寸
// 状态按钮一致的样式：同色圈 + 同尺寸 glyph。
// Iconsax 图标被圈后缩到 RING_GLYPH_SIZE，自绘 glyph 按圈直径绘制。
private val RING_SIZE = BAR_GLYPH_SIZE   // 圈直径
/**
 * Width of the ring border and also the stroke width of every hand-drawn glyph, so rings and glyph
 * lines look equally heavy.
 */
private val RING_STROKE = 1.8.dp
/**
 * Only Vec (Iconsax) glyphs shrink to this size inside a ring. Hand-drawn glyphs fill the whole
 * 22dp ring because their geometry is already given as fractions of the canvas.
 */
private val RING_GLYPH_SIZE = 14.dp       // 被圈的 Iconsax 图标渲染尺寸
/**
 * Serves twice: as the vertical margin in BAR_HEIGHT (40 + 2 × 5 = 50dp) and as the field's
 * horizontal inner padding, so the buttons sit 5dp from each field edge.
 */
private val BAR_PADDING = 5.dp
// 底栏总高 = 按钮直径 + 上下内边距（随 BAR_ICON_SIZE 自动伸缩）。
private val BAR_HEIGHT = BAR_ICON_SIZE + BAR_PADDING * 2
/**
 * Used for both the clip and the border of the field, so background and outline share one rounded
 * outline.
 */
private val FIELD_SHAPE = RoundedCornerShape(12.dp)
// 按钮间距。
private val ICON_GAP = 2.dp
/**
 * Horizontal padding around the text or hint area only, keeping text 12dp clear of the field edge
 * and the first button.
 */
private val FIELD_PADDING = 12.dp
// 引用条相对输入区左/右边缘的缩进 —— <0 外扩。
private val QUOTE_LEFT_INSET = 0.dp
private val QUOTE_RIGHT_INSET = 0.dp

/**
 * 底部输入栏：文字输入态与按住说话态两种渲染。
 * 根 Column 带阴影与背景，navBarPadding 为 true 时加导航栏内边距，另有横向 8 / 纵向 10 内边距；
 * 有 quotedMessage 时在输入区上方显示引用预览条。
 * disabled 为 true 时输入框换成提示文字（disabledHint 为空时用默认提示），按钮压灰且不响应点击。
 */
@Composable
fun ChatBottomBar(
    inputText: TextFieldValue,
    onInputChanged: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    onEmojiClick: () -> Unit = {},
    onPlusClick: () -> Unit = {},
    onVoiceRecordStart: () -> Unit = {},
    onVoiceRecordMove: (VoiceRecordState) -> Unit = {},
    onVoiceRecordEnd: (VoiceRecordState) -> Unit = {},
    onInputFocused: () -> Unit = {},
    quotedMessage: MessageItemUI? = null,
    onQuoteClose: () -> Unit = {},
    disabled: Boolean = false,
    disabledHint: String = "",
    navBarPadding: Boolean = true,
) {
    // 语音/文字态仅为底栏内部 UI 状态。
    var isVoiceMode by remember { mutableStateOf(false) }
    // Used only to set isVoiceMode from a launched coroutine after the voice button clears focus.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Converts the 50dp cancel distance to pixels at the current density, for example 150px at
    // density 3, because the gesture code works in raw pointer pixels.
    val cancelThresholdPx = with(LocalDensity.current) { 50.dp.toPx() }
    // Latest values for the long-lived gesture block below.
    val currentOnVoiceRecordStart by rememberUpdatedState(onVoiceRecordStart)
    val currentOnVoiceRecordMove by rememberUpdatedState(onVoiceRecordMove)
    val currentOnVoiceRecordEnd by rememberUpdatedState(onVoiceRecordEnd)
    // pointerInput(Unit) below never restarts on recomposition. Without these wrappers the gesture
    // loop would keep calling the callbacks and threshold captured on first composition.
    val currentCancelThresholdPx by rememberUpdatedState(cancelThresholdPx)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // 顶部阴影。
            .shadow(
                elevation = 4.dp,
                ambientColor = ChatTheme.InputBar.shadowColor,
                spotColor = ChatTheme.InputBar.shadowColor,
            )
            .background(ChatTheme.InputBar.background)
            .then(if (navBarPadding) Modifier.navigationBarsPadding() else Modifier)
            .padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        // The quote row and the 6dp gap under it exist only while a quote is set. When
        // quotedMessage turns null, the field moves up by the row's height plus 6dp.
        if (quotedMessage != null) {
            // QUOTE_LEFT/RIGHT_INSET 负数外扩让引用条比输入区更宽。
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two inset spacers flank a weighted box, so the preview takes whatever width
                // the insets leave. At the current 0dp insets it spans the full width.
                Spacer(modifier = Modifier.width(QUOTE_LEFT_INSET))
                Box(modifier = Modifier.weight(1f)) {
                    QuotePreviewBar(quotedMessage, onQuoteClose)
                }
                Spacer(modifier = Modifier.width(QUOTE_RIGHT_INSET))
            }
            Spacer(modifier = Modifier.height(6.dp))
        }

        // Disabled overrides voice mode without clearing isVoiceMode. A bar disabled while in
        // voice mode shows the text layout, then returns to voice mode once re-enabled.
        val voiceMode = isVoiceMode && !disabled
        val showSendButton = !disabled && inputText.text.isNotBlank()

        // 输入区色板：禁用与常态二选一。
        val fieldBg = if (disabled) ChatTheme.InputBar.fieldBgDisabled else ChatTheme.InputBar.fieldBg
        val fieldBorder = if (disabled) ChatTheme.InputBar.fieldBorderDisabled else ChatTheme.InputBar.fieldBorder
        // The clip comes before background and border so both follow FIELD_SHAPE. The height is
        // fixed at BAR_HEIGHT whatever the content, which is why the text field is single-line.
        val fieldBase = Modifier
            .fillMaxWidth()
            .height(BAR_HEIGHT)
            .clip(FIELD_SHAPE)
            .background(fieldBg)
            .border(0.5.dp, fieldBorder, FIELD_SHAPE)
            .padding(horizontal = BAR_PADDING)

        Row(
            modifier = fieldBase,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In voice mode the whole weighted area becomes the touch target. Press, move and
            // release are reported through the three callbacks, and the label never changes.
            if (voiceMode) {
                // 按住说话钮：中心字样固定“按住 说话”。
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .pointerInput(Unit) {
                            // 按下 / 移动 / 松手 的手势处理，上滑距离以 cancelThresholdPx 为阈值。
                            awaitEachGesture {
                                // awaitEachGesture runs this once per gesture, from first pointer
                                // down until all pointers are up, then waits for the next press.
                                detectVoiceRecordGesture(
                                    currentOnVoiceRecordStart,
                                    currentCancelThresholdPx,
                                    currentOnVoiceRecordMove,
                                    currentOnVoiceRecordEnd,
                                )
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "按住 说话",
                        color = ChatTheme.InputBar.fieldText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            } else {
                // 禁用态显示提示文字，否则显示占位文字与输入框。
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = FIELD_PADDING),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // A blank hint, whether empty or spaces only, falls back to the default muted
                    // text. Up to two lines fit before the ellipsis.
                    if (disabled) {
                        Text(
                            text = disabledHint.ifBlank { "禁言中..." },
                            color = Color(0xFF9CA3AF),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // The placeholder and the text field share one CenterStart box, so the
                        // placeholder is drawn under the field and vanishes as soon as the text
                        // has any character.
                        if (inputText.text.isEmpty()) {
                            Text(
                                text = "请输入消息...",
                                color = ChatTheme.InputBar.fieldPlaceholder,
                                fontSize = 14.sp,
                            )
                        }
                        // The field is controlled: onInputChanged must hand the new value back
                        // through inputText or typing has no visible effect. The IME Send action
                        // calls onSend whatever showSendButton is, so the caller may receive a
                        // send with blank text. Focus gain fires onInputFocused each time.
                        BasicTextField(
                            value = inputText,
                            onValueChange = onInputChanged,
                            modifier = Modifier
                                .fillMaxWidth()
                                // 获焦时通知宿主，并登记本区为键盘点击区。
                                .onFocusChanged { if (it.isFocused) onInputFocused() }
                                .registerImeTapRegion(),
                            textStyle = TextStyle(
                                color = ChatTheme.InputBar.fieldText,
                                fontSize = 14.sp,
                            ),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { onSend() }),
                            // 输入光标与字色相同。
                            cursorBrush = SolidColor(ChatTheme.InputBar.fieldText),
                        )
                    }
                }
            }

            // 输入区右侧的操作按钮。
            if (voiceMode) {
                // 语音模式：键盘钮（回文字）+ 更多。
                BarIconButton(
                    glyph = BarGlyph.Vec(Iconsax.Outline.keyboard),
                    contentDescription = "键盘",
                    tint = ChatTheme.InputBar.iconTint,
                    onClick = { isVoiceMode = false },
                    ringed = true,
                )
                // No disabled checks are needed in voice mode because voiceMode already implies
                // !disabled. The keyboard button only flips the local toggle back to text.
                Spacer(modifier = Modifier.width(ICON_GAP))
                BarIconButton(
                    glyph = BarGlyph.Plus,  // 更多（.plus glyph 自绘，非 Iconsax）
                    contentDescription = "更多",
                    tint = ChatTheme.InputBar.iconTint,
                    onClick = onPlusClick,
                    ringed = true,
                )
            } else {
                // This branch is reached only when not disabled, so its callbacks are passed
                // straight through. In the else branch, disabled buttons stay clickable but their
                // lambdas do nothing, and only the tint shows it. The voice button clears focus
                // before scheduling isVoiceMode = true through scope.
                if (showSendButton) {
                    // 输入框非空：表情包 + 发送。
                    BarIconButton(
                        glyph = BarGlyph.Smiley,  // 表情包（.smiley glyph 自绘，非 Iconsax）
                        contentDescription = "表情包",
                        tint = ChatTheme.InputBar.iconTint,
                        onClick = onEmojiClick,
                        ringed = true,
                    )
                    Spacer(modifier = Modifier.width(ICON_GAP))
                    // The only unringed button, so its glyph renders at BAR_GLYPH_SIZE with no
                    // border.
                    BarIconButton(
                        glyph = BarGlyph.Vec(Iconsax.Outline.send2),
                        contentDescription = "发送",
                        tint = ChatTheme.InputBar.iconTint,
                        onClick = onSend,
                    )
                } else {
                    // 输入框空：语音 + 表情包 + 更多。
                    BarIconButton(
                        glyph = BarGlyph.SoundWave,
                        contentDescription = "语音",
                        tint = if (disabled) ChatTheme.InputBar.iconDisabled else ChatTheme.InputBar.iconTint,
                        onClick = { if (!disabled) { focusManager.clearFocus(); scope.launch { isVoiceMode = true } } },
                        ringed = true,
                    )
                    Spacer(modifier = Modifier.width(ICON_GAP))
                    BarIconButton(
                        glyph = BarGlyph.Smiley,  // 表情包（.smiley glyph 自绘，非 Iconsax）
                        contentDescription = "表情包",
                        tint = if (disabled) ChatTheme.InputBar.iconDisabled else ChatTheme.InputBar.iconTint,
                        onClick = { if (!disabled) onEmojiClick() },
                        ringed = true,
                    )
                    Spacer(modifier = Modifier.width(ICON_GAP))
                    BarIconButton(
                        glyph = BarGlyph.Plus,  // 更多（.plus glyph 自绘，非 Iconsax）
                        contentDescription = "更多",
                        tint = if (disabled) ChatTheme.InputBar.iconDisabled else ChatTheme.InputBar.iconTint,
                        onClick = { if (!disabled) onPlusClick() },
                        ringed = true,
                    )
                }
            }
        }
    }
}

// 操作栏按钮 —— BAR_ICON_SIZE 直径的圆形可点区域，无按压指示。
// ringed=true 时外套一颗同色描边圈（RING_SIZE / RING_STROKE）；发送钮不带圈。
@Composable
private fun BarIconButton(
    glyph: BarGlyph,
    contentDescription: String,
    tint: Color,
    onClick: () -> Unit,
    ringed: Boolean = false,
) {
    // Remembered so the source survives recomposition. With indication = null it only serves
    // clickable, and no ripple or press highlight is drawn.
    val entitySource = remember { MutableInteractionSource() }
    // Every button has a 40dp touch box, whatever its ring or glyph size, so the row's layout
    // stays even.
    Box(
        modifier = Modifier
            .size(BAR_ICON_SIZE)
            .clip(CircleShape)
            .clickable(interactionSource = entitySource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (ringed) {
            // 套圈：同色描边圈，内含 glyph。
            Box(
                modifier = Modifier
                    .size(RING_SIZE)
                    .border(RING_STROKE, tint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Vec glyphs get RING_GLYPH_SIZE (14dp) to sit inside the ring's stroke.
                // Hand-drawn glyphs get the full RING_SIZE (22dp) because their shapes already
                // stay well within half the canvas.
                BarGlyphContent(glyph, contentDescription, tint, if (glyph is BarGlyph.Vec) RING_GLYPH_SIZE else RING_SIZE)
            }
        } else {
            // Unringed glyphs render at BAR_GLYPH_SIZE (22dp), centered in the 40dp button.
            BarGlyphContent(glyph, contentDescription, tint, BAR_GLYPH_SIZE)
        }
    }
}

// glyph 渲染：Iconsax 图标交给 Icon，自绘 glyph 交给 Canvas 并附 contentDescription 语义。
@Composable
private fun BarGlyphContent(glyph: BarGlyph, contentDescription: String, tint: Color, box: Dp) {
    // Icon carries contentDescription itself. A Canvas has none, so the other branch attaches it
    // through semantics to keep the drawn buttons labelled for accessibility.
    if (glyph is BarGlyph.Vec) {
        Icon(imageVector = glyph.icon, contentDescription = contentDescription, modifier = Modifier.size(box), tint = tint)
    } else {
        Canvas(
            modifier = Modifier.size(box).semantics { this.contentDescription = contentDescription },
        ) { drawBarGlyph(glyph, tint) }
    }
}

// 自绘 BarGlyph：Smiley 为两眼加笑弧，SoundWave 为圆点加两道弧，Plus 为十字；笔画粗细随 RING_STROKE。
private fun DrawScope.drawBarGlyph(glyph: BarGlyph, glyphColor: Color) {
    // Every glyph coordinate is a fraction of half, so shapes scale with the box. For example, a
    // 22dp box at density 2 is 44px, which gives half = 22px.
    val half = size.minDimension / 2f
    val center = size.center
    // At density 2 this is 3.6px, the same as the ring border, so glyph lines match the ring
    // weight.
    val ink = RING_STROKE.toPx()   // 笔画粗细
    when (glyph) {
        BarGlyph.Smiley -> {
            // With half = 22px each eye has a radius of about 2.97px and sits 7.26px left or right
            // of center and 4.4px above it.
            val eyeRadius = half * 0.135f
            val eyeDx = half * 0.33f
            val eyeDy = half * 0.20f
            drawCircle(glyphColor, radius = eyeRadius, center = Offset(center.x - eyeDx, center.y - eyeDy))
            drawCircle(glyphColor, radius = eyeRadius, center = Offset(center.x + eyeDx, center.y - eyeDy))
            val r = half * 0.3f
            val arcCenterY = center.y + half * 0.1f
            // Compose arcs start at 3 o'clock and sweep clockwise, so 25° to 155° traces the lower
            // part of the circle, a smile. Its center is 0.1·half below the canvas center and its
            // radius is 0.3·half.
            drawArc(
                glyphColor,
                startAngle = 25f, sweepAngle = 130f, useCenter = false,
                topLeft = Offset(center.x - r, arcCenterY - r), size = Size(r * 2f, r * 2f),
                style = Stroke(width = ink, cap = StrokeCap.Round),
            )
        }
        BarGlyph.SoundWave -> {
            // The dot sits 0.41·half left of center, and both arcs below are centered on it so
            // they radiate rightward from the dot.
            val plugCenterX = center.x - half * 0.41f
            drawCircle(glyphColor, radius = half * 0.11f, center = Offset(plugCenterX, center.y))
            // Two concentric arcs, −43° to +43° around 3 o'clock, open to the right. The outer one
            // reaches center.x + 0.35·half (−0.41 + 0.76), which keeps the figure roughly
            // centered.
            for (radius in listOf(half * 0.38f, half * 0.76f)) {
                drawArc(
                    glyphColor,
                    startAngle = -43f, sweepAngle = 86f, useCenter = false,
                    topLeft = Offset(plugCenterX - radius, center.y - radius), size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = ink, cap = StrokeCap.Round),
                )
            }
        }
        BarGlyph.Plus -> {
            // Each arm spans 2r = 0.66·half, which is 14.52px end to end at half = 22px. Round
            // caps add half a stroke at each end.
            val r = half * 0.33f
            drawLine(glyphColor, Offset(center.x - r, center.y), Offset(center.x + r, center.y), strokeWidth = ink, cap = StrokeCap.Round)
            drawLine(glyphColor, Offset(center.x, center.y - r), Offset(center.x, center.y + r), strokeWidth = ink, cap = StrokeCap.Round)
        }
        // Iconsax 图标由 Icon 渲染，不经本 DrawScope。
        is BarGlyph.Vec -> return
    }
}
