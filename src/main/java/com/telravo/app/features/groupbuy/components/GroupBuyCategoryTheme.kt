/*
 * Turns server gradient data into a checked CategoryGradientPaint and draws it as a Compose
 * linear-gradient background. toPaintOrNull parses each stop's six-digit hex color, sorts the
 * stops by position and validates them. toPaint falls back to the default gradient when validation
 * fails. toBrush projects the angle onto a rectangle to find the start and end points. The two
 * Modifier extensions build that brush inside drawWithCache, so it is cached between draws.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telravo.app.api.model.GroupBuyCategoryGradient
import com.telravo.app.api.model.GroupBuyCategoryGradientStop
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** 渐变数据缺失或不合法时使用的默认分类渐变。 */
val DefaultCategoryGradient = GroupBuyCategoryGradient(angle = 135, stops = listOf(
    GroupBuyCategoryGradientStop(color = "#FFD6E8", position = 0),
    GroupBuyCategoryGradientStop(color = "#E7C6FF", position = 55),
    GroupBuyCategoryGradientStop(color = "#C9B6FF", position = 100)
))

/**
 * Null or invalid data gives the default gradient, which passes the same validation itself.
 */
fun GroupBuyCategoryGradient?.toPaint(): CategoryGradientPaint = toPaintOrNull() ?: DefaultCategoryGradient.toPaint()

/** 校验并解析渐变；数据不合法时返回 null，由调用方决定是否回退默认色板。 */
fun GroupBuyCategoryGradient?.toPaintOrNull(): CategoryGradientPaint? {
    // Stops whose color fails to parse are dropped before counting, so one bad color can leave too
    // few stops.
    val parsedStops = this?.stops.orEmpty()
        .mapNotNull { stop -> parseHexColor(stop.color)?.let { stop.position to it } }
        .sortedBy { (position, _) -> position }
    if (parsedStops.size !in 2..3) return null
    // 校验位置严格递增且首为 0、末为 100
    val increasing = parsedStops.zipWithNext().all { (prev, next) -> next.first > prev.first }
    // Duplicate positions such as 0, 50, 50 fail here, because sorting leaves them adjacent and
    // not strictly increasing.
    val valid = increasing && parsedStops.first().first == 0 && parsedStops.last().first == 100
    if (!valid) return null
    // Positions are scaled to fractions, so 55 becomes 0.55. A null angle defaults to 135, and 400
    // clamps to 359.
    return CategoryGradientPaint(
        // 角度限制在 0..359
        angle = (this?.angle ?: 135).coerceIn(0, 359).toFloat(),
        stops = parsedStops.map { (position, color) -> position / 100f to color }
    )
}

fun parseHexColor(raw: String): Color? {
    val hex = raw.trim().removePrefix("#")
    if (hex.length != 6) return null
    // OR-ing in 0xFF000000 forces full opacity, so FFD6E8 becomes 0xFFFFD6E8. Eight-digit ARGB
    // input is already rejected by the length check.
    return hex.toLongOrNull(16)?.let { value -> Color(value or 0xFF000000) }
}

fun CategoryGradientPaint.toBrush(size: Size, origin: Offset = Offset.Zero): Brush {
    if (stops.isEmpty()) return SolidColor(Color.White)
    if (stops.size == 1) return SolidColor(stops.first().second)
    // Angle 0 points up (dx 0, dy -1) and 90 points right, turning clockwise in screen
    // coordinates.
    val rad = Math.PI.toFloat() * angle / 180f
    val dx = sin(rad)
    val dy = -cos(rad)
    // 渐变轴投影到矩形尺寸，用于矩形/切片的线性渐变端点
    val half = abs(size.width / 2f * dx) + abs(size.height / 2f * dy)
    val center = Offset(size.width / 2f, size.height / 2f)
    // origin shifts both endpoints, which lets a slice draw its part of a larger gradient.
    val start = center + Offset(-dx * half, -dy * half) + origin
    val end = center + Offset(dx * half, dy * half) + origin
    return Brush.linearGradient(
        colorStops = *stops.toTypedArray(),
        start = start,
        end = end
    )
}

/** 分类卡片背景：线性渐变。 */
fun Modifier.categoryGradientBackground(paint: CategoryGradientPaint): Modifier = drawWithCache {
    val brush = paint.toBrush(size)
    onDrawBehind { drawRect(brush) }
}

/** 分段背景：渐变按虚拟高度绘制，originY 为当前片段在其中的纵向偏移。 */
fun Modifier.gradientSliceBackground(paint: CategoryGradientPaint, virtualHeight: Dp, originY: Dp = 0.dp): Modifier = drawWithCache {
    // The brush is sized to the virtual height rather than this slice's own height, and kept at
    // least 1 px tall.
    val sliceSize = Size(size.width, virtualHeight.toPx().coerceAtLeast(1f))
    // Shifting up by originY lines this slice up with the part of the full gradient at that
    // offset.
    val brush = paint.toBrush(sliceSize, Offset(0f, -originY.toPx()))
    onDrawBehind { drawRect(brush) }
}

/** 分类渐变上的内容色：浅色渐变用深字，深色渐变用白字。 */
fun categoryGradientContentColor(paint: CategoryGradientPaint): Color = if (paint.previewColor.luminance() > 0.42f) GroupBuyColors.titleText else Color.White
