/*
 * Implements an amount keypad that edits a decimal string owned by the caller, plus a blinking
 * caret for the amount field. The keypad keeps no value of its own. Each key builds a new string
 * with appendDigit, appendDot or dropLast from the current value and passes it to onValueChange,
 * so the caller must pass the updated value back in. Every key is drawn by KeySurface, which
 * sizes, clips and paints the key and attaches a click handler only when the key is enabled. The
 * haptic trigger runs before each change or confirm.
 */
package com.telravo.app.core.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.util.LocalHapticTrigger

/**
 * 共享的金额数字键盘，以及金额输入框的闪烁光标。
 */
// 小数位上限。
private const val MAX_DECIMALS: Int = 2

/**
 * KeyTextDisabled is used only for digit text when a key is disabled, which in practice is the dot
 * key when allowDot is false.
 */
private val PadBackground = Color(0xFFF2F3F5)
private val KeyWhite = Color(0xFFFFFFFF)
private val KeyText = Color(0xFF1A1A1A)
private val KeyTextDisabled = Color(0xFFC7CBD1)
private val ConfirmEnabled = Color(0xFF3D7FEF)
private val ConfirmDisabled = Color(0xFFB4D1F7)

// 键盘按键的默认高度。
private val KEY_HEIGHT = 48.dp

/**
 * KEY_GAP is both the spacing and a term in the size math, so changing it also changes keyWidth,
 * the double-width 0 key and the height of the confirm key.
 */
private val KEY_GAP = 8.dp

private val KeyShape = RoundedCornerShape(8.dp)

// 删除键图标 —— 左侧尖角的深灰铭牌，上面一个白色叉。
internal val DeleteKeyIcon: ImageVector by lazy {
    // The icon is built once, on first access. Its viewport matches its 24dp default size, so one
    // path unit equals one dp.
    ImageVector.Builder(
        name = "AmountKeypadDelete",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Filled plate whose pointed tip sits at x 2.8 on the left, with rounded corners on the
        // right.
        addPath(
            pathData = PathParser().parsePathString(
                "M9.2 4.5 H18.5 A3 3 0 0 1 21.5 7.5 V16.5 A3 3 0 0 1 18.5 19.5 H9.2 L2.8 12 Z"
            ).toNodes(),
            fill = SolidColor(Color(0xFF2B2B2E)),
        )
        // Two stroked diagonals with no fill form the white cross over the plate.
        addPath(
            pathData = PathParser().parsePathString(
                "M12.6 9.8 L17 14.2 M17 9.8 L12.6 14.2"
            ).toNodes(),
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.7f,
            strokeLineCap = StrokeCap.Round,
        )
    }.build()
}

/**
 * 金额数字键盘：左侧三列数字键（末行为 0 与小数点），右侧一列为删除键与纵跨三行的确认键。
 * 每次按键都会先触发触感反馈。
 */
@Composable
fun AmountKeypad(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
    modifier: Modifier = Modifier,
    maxIntegerDigits: Int = 8,
    allowDot: Boolean = true,
) {
    // The trigger is read during composition and invoked later from the click lambdas.
    val hapticTrigger = LocalHapticTrigger.current
    // Captures the `value` of the current composition, so each tap works on whatever the caller
    // last passed in.
    val onDigit: (String) -> Unit = { d ->
        hapticTrigger()
        onValueChange(appendDigit(value, d, maxIntegerDigits))
    }
    // Gives the content the width left after padding. For example, a maxWidth of 360dp yields
    // keyWidth (360 − 24) / 4 = 84dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(PadBackground)
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // 4 列键宽 + 3 道间隙 = 可用宽度。
        val keyWidth = (maxWidth - KEY_GAP * 3) / 4
        Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP)) {
            Column(verticalArrangement = Arrangement.spacedBy(KEY_GAP)) {
                DigitRow(listOf("1", "2", "3"), keyWidth, onDigit)
                DigitRow(listOf("4", "5", "6"), keyWidth, onDigit)
                DigitRow(listOf("7", "8", "9"), keyWidth, onDigit)
                // 末行：0 键占两列宽（含中间间隙），小数点占一列。
                Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP)) {
                    // Width 84 × 2 + 8 = 176dp, which spans exactly the two keys and gap above it.
                    DigitKey("0", keyWidth * 2 + KEY_GAP, onClick = { onDigit("0") })
                    // When allowDot is false, KeySurface attaches no click handler, so neither the
                    // haptic nor appendDot runs.
                    DigitKey(".", keyWidth, enabled = allowDot, onClick = {
                        hapticTrigger()
                        onValueChange(appendDot(value))
                    })
                }
            }
            // 右侧列：删除键占第 1 行，确认键纵跨其余三行。
            Column(verticalArrangement = Arrangement.spacedBy(KEY_GAP)) {
                // dropLast(1) on an empty string returns empty. Deleting the last decimal digit of
                // "12.3" leaves "12." with the dot kept.
                DeleteKey(keyWidth, onClick = {
                    hapticTrigger()
                    onValueChange(value.dropLast(1))
                })
                // Height 48 × 3 + 8 × 2 = 160dp, so the confirm key's bottom lines up with the 0
                // row.
                ConfirmKey(keyWidth, KEY_HEIGHT * 3 + KEY_GAP * 2, confirmEnabled, onClick = {
                    hapticTrigger()
                    onConfirm()
                })
            }
        }
    }
}

/**
 * 金额输入框的闪烁光标；[visible] 为 false 时不绘制。
 */
@Composable
fun AmountCaret(
    visible: Boolean,
    height: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The early return comes before rememberInfiniteTransition, so hiding the caret drops the
    // transition, and showing it again restarts the blink at full opacity.
    if (!visible) return
    val transition = rememberInfiniteTransition()
    // Alpha fades from 1 to 0 over 500ms and then reverses, giving a one-second blink cycle.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(500),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // A 2dp bar, placed 3dp after the preceding content, whose colour alpha follows the animation.
    Spacer(
        modifier = modifier
            .padding(start = 3.dp)
            .width(2.dp)
            .height(height)
            .background(color.copy(alpha = alpha)),
    )
}

@Composable
private fun DigitRow(
    digits: List<String>,
    width: Dp,
    onDigit: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(KEY_GAP)) {
        digits.forEach { d -> DigitKey(d, width, onClick = { onDigit(d) }) }
    }
}

@Composable
private fun DigitKey(
    digit: String,
    width: Dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled key shows greyed text, and KeySurface makes it non-clickable.
    KeySurface(width = width, enabled = enabled, onClick = onClick) {
        Text(
            text = digit,
            color = if (enabled) KeyText else KeyTextDisabled,
            fontSize = 24.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

@Composable
private fun DeleteKey(width: Dp, onClick: () -> Unit) {
    // The label sits on the key surface. The icon's description is null so the key is not
    // announced twice.
    KeySurface(width = width, onClick = onClick, modifier = Modifier.semantics { contentDescription = "删除" }) {
        Box {
            // Color.Unspecified keeps the icon's own dark plate and white cross instead of tinting
            // them.
            Icon(
                imageVector = DeleteKeyIcon,
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

@Composable
private fun ConfirmKey(width: Dp, height: Dp, enabled: Boolean, onClick: () -> Unit) {
    // The background fades over 150ms whenever confirmEnabled changes.
    val background by animateColorAsState(
        targetValue = if (enabled) ConfirmEnabled else ConfirmDisabled,
        animationSpec = tween(150),
        label = "confirmKeyBackground",
    )
    KeySurface(width = width, height = height, enabled = enabled, onClick = onClick, background = background) {
        Text(
            text = "确认",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun KeySurface(
    width: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = KEY_HEIGHT,
    enabled: Boolean = true,
    background: Color = KeyWhite,
    content: @Composable BoxScope.() -> Unit,
) {
    // Size, then clip, then background, so the fill is cut to the rounded shape. Caller modifiers
    // come first.
    val base = modifier
        .width(width)
        .height(height)
        .clip(KeyShape)
        .background(background)
    // The interaction source is remembered only while the key is enabled. Indication is null, so
    // taps show no ripple.
    val clickModifier = if (enabled) {
        val interactionSource = remember { MutableInteractionSource() }
        Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    } else {
        Modifier
    }
    Box(modifier = base.then(clickModifier), contentAlignment = Alignment.Center) {
        content()
    }
}

/**
 * Once a dot exists, digits are limited only by the decimal count, and maxIntegerDigits no longer
 * applies. Examples: "3.1" + "4" gives "3.14", while "3.14" + "1" stays "3.14".
 */
private fun appendDigit(value: String, digit: String, maxIntegerDigits: Int): String {
    val dot = value.indexOf('.')
    if (dot >= 0) {
        // 小数部分已达上限 —— 忽略。
        return if (value.length - dot - 1 >= MAX_DECIMALS) value else value + digit
    }
    // This only triggers when the value is exactly "0", so "0" + "0" stays "0" and "0" + "5"
    // becomes "5". A value like "0.5" is handled above and keeps its leading zero.
    if (value == "0") return digit // 将开头的 0 替换掉
    // With the default of 8, "12345678" + "9" stays unchanged.
    if (value.length >= maxIntegerDigits) return value
    return value + digit
}

/**
 * A second dot is ignored. An empty value becomes "0.", so the string never starts with a bare
 * dot.
 */
private fun appendDot(value: String): String {
    if (value.contains('.')) return value
    return if (value.isEmpty()) "0." else "$value."
}
