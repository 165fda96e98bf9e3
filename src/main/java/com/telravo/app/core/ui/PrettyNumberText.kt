/*
 * Builds styled AnnotatedString labels for a number. When isPrettyNumber is true, the number span
 * is painted with a horizontal HSL gradient brush; otherwise every span uses the flat normalColor.
 * prettyNumberLabel and prettyNumberAnnotated both get the brush from
 * rememberPrettyNumberGradientBrush. PrettyNumberLabelText wraps prettyNumberLabel in a Text and
 * shows a placeholder while the number is null. The prefix and suffix always stay normalColor, and
 * only the number itself can carry the gradient.
 */
package com.telravo.app.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Pretty Number 编号高亮：靓号用 HSL 横向渐变文字，普通编号用 [normalColor] 平涂。
 */

/**
 * 是否启用 Pretty Number 动画效果，默认开启。
 */
val LocalPrettyNumberAnimated = staticCompositionLocalOf { true }

/**
 * 渐变起始色相。
 */
private const val PRETTY_NUMBER_BASE_HUE = 0f

@Composable
fun rememberPrettyNumberGradientBrush(): Brush {
    val density = LocalDensity.current
    // The gradient length is a fixed 280dp, not the measured text width. At density 2.0 that is
    // 560px. With the default clamp tiling, text past that point keeps the end colour.
    val width = with(density) { 280.dp.toPx() }
    // The hue steps 0°, 45° and 90° from the base share near-equal saturation and lightness, so
    // only the hue visibly shifts along the text.
    val start = Color.hsl(PRETTY_NUMBER_BASE_HUE, 0.9f, 0.6f)
    val middle = Color.hsl(PRETTY_NUMBER_BASE_HUE + 45f, 0.85f, 0.55f)
    val end = Color.hsl(PRETTY_NUMBER_BASE_HUE + 90f, 0.9f, 0.6f)
    // The colours are constants, so keying only on width is enough. The brush is rebuilt only when
    // density changes.
    return remember(width) {
        Brush.linearGradient(
            listOf(start, middle, end),
            start = Offset.Zero,
            end = Offset(width, 0f),
        )
    }
}

@Composable
fun prettyNumberLabel(
    prefix: String,
    number: String,
    isPrettyNumber: Boolean,
    normalColor: Color,
    suffix: String = ""
): AnnotatedString {
    // The flat branch returns before the brush is requested, so no gradient is created for
    // ordinary numbers.
    if (!isPrettyNumber) {
        return buildAnnotatedString {
            // Empty prefixes and suffixes are skipped, so no zero-length spans are added.
            if (prefix.isNotEmpty()) {
                withStyle(SpanStyle(color = normalColor)) { append(prefix) }
            }
            withStyle(SpanStyle(color = normalColor)) { append(number) }
            if (suffix.isNotEmpty()) {
                withStyle(SpanStyle(color = normalColor)) { append(suffix) }
            }
        }
    }
    val gradient = rememberPrettyNumberGradientBrush()
    return buildAnnotatedString {
        if (prefix.isNotEmpty()) {
            withStyle(SpanStyle(color = normalColor)) { append(prefix) }
        }
        // This span sets a brush instead of a colour, which makes the glyphs of the number sample
        // the gradient.
        withStyle(
            SpanStyle(
                brush = gradient,
            )
        ) { append(number) }
        if (suffix.isNotEmpty()) {
            withStyle(SpanStyle(color = normalColor)) { append(suffix) }
        }
    }
}

@Composable
fun PrettyNumberLabelText(
    prefix: String,
    number: String?,
    isPrettyNumber: Boolean,
    normalColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    loadingColor: Color = normalColor,
    onClick: (() -> Unit)? = null,
) {
    // 编号尚未加载时显示 "前缀--" 占位
    val annotated = if (number != null) {
        // No suffix is passed here, so it defaults to empty and only prefix plus number are shown.
        prettyNumberLabel(
            prefix = prefix,
            number = number,
            isPrettyNumber = isPrettyNumber,
            normalColor = normalColor,
        )
    } else {
        buildAnnotatedString {
            // For example, prefix "No." renders as "No.--" in loadingColor, which falls back to
            // normalColor.
            withStyle(SpanStyle(color = loadingColor)) { append(prefix + "--") }
        }
    }
    Text(
        text = annotated,
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        fontSize = fontSize,
        maxLines = maxLines,
        overflow = overflow,
    )
}

@Composable
fun prettyNumberAnnotated(
    number: String,
    isPrettyNumber: Boolean,
    normalColor: Color
): AnnotatedString =
    when {
        // Same result as prettyNumberLabel with an empty prefix and suffix.
        !isPrettyNumber -> buildAnnotatedString {
            withStyle(SpanStyle(color = normalColor)) { append(number) }
        }
        else -> {
            val gradient = rememberPrettyNumberGradientBrush()
            buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        brush = gradient,
                    )
                ) { append(number) }
            }
        }
    }
