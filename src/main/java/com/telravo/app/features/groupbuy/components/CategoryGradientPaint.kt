/*
 * Holds a linear gradient as an angle plus position-and-color stop pairs.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.ui.graphics.Color

/** 分类渐变色板（线性渐变）。 */
data class CategoryGradientPaint(
    val angle: Float,
    val stops: List<Pair<Float, Color>>,
) {
    /**
     * The first stop's color, or white when there are no stops.
     */
    val previewColor: Color get() = stops.firstOrNull()?.second ?: Color.White
}
