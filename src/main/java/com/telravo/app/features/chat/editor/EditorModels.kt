/*
 * Collects editor size constants and a mapping from weight options to Compose font weights. It
 * also has default pen, mosaic, text and sticker sizes scaled from the image's shorter side, and a
 * conversion of a float crop frame into an integer pixel rectangle.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.text.font.FontWeight
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** 裁剪框的最小边长（像素）。 */
const val EDITOR_CROP_MIN_PX: Float = 32f

/** 文字最小字号（像素）。 */
const val EDITOR_TEXT_MIN_FONT_PX: Float = 12f

/** 文字最大字号系数。 */
const val EDITOR_TEXT_MAX_FONT_FACTOR: Float = 0.6f

/** 把显式字重选项映射到 Compose [FontWeight]。 */
fun TextWeightOption.toFontWeight(): FontWeight = when (this) {
    TextWeightOption.Default -> FontWeight.Normal
    TextWeightOption.Light -> FontWeight.Light
    TextWeightOption.Medium -> FontWeight.Medium
    TextWeightOption.Bold -> FontWeight.Bold
}

/** 新文字默认字号：`max(28, 较短边 * 0.06)`。 */
fun defaultTextFontSizePx(imageWidth: Int, imageHeight: Int): Float =
    max(28f, minOf(imageWidth, imageHeight) * 0.06f)

/** 默认笔刷宽度：`max(6, 较短边 * 0.008)`。 */
fun defaultBrushWidthPx(imageWidth: Int, imageHeight: Int): Float =
    max(6f, minOf(imageWidth, imageHeight) * 0.008f)

/** 默认马赛克刷宽：`max(24, 较短边 * 0.03)`。 */
fun defaultMosaicWidthPx(imageWidth: Int, imageHeight: Int): Float =
    max(24f, minOf(imageWidth, imageHeight) * 0.03f)

/** 默认贴纸边长：`较短边 * 0.14`。 */
fun defaultStickerSizePx(imageWidth: Int, imageHeight: Int): Float =
    minOf(imageWidth, imageHeight) * 0.14f

/**
 * 把裁剪框换算为像素矩形，夹到图像范围内，宽高至少为 1；
 * 返回 `[x, y, w, h]`。
 */
fun CropFrame.toPixelRect(imageWidth: Int, imageHeight: Int): IntArray {
    val x = left.roundToInt().coerceIn(0, imageWidth - 1)
    val y = top.roundToInt().coerceIn(0, imageHeight - 1)
    // x and y are capped at the last pixel, so w and h can never exceed the remaining space. For
    // example, width 100 and left 120 give x=99 and force w to 1.
    val w = width.roundToInt().coerceIn(1, imageWidth - x)
    val h = height.roundToInt().coerceIn(1, imageHeight - y)
    return intArrayOf(x, y, w, h)
}
