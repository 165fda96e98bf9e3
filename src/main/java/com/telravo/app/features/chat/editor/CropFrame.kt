/*
 * Holds a crop rectangle in image pixel coordinates. coerceInImage clamps each edge into the
 * image. If a side ends up shorter than the minimum, it places a span of minimum length centred on
 * the old midpoint and keeps that span inside the image.
 */
package com.telravo.app.features.chat.editor

import kotlin.ranges.coerceIn

/**
 * 裁剪框的 4 个边界坐标（图像像素坐标）。
 */
data class CropFrame(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /** 把裁剪框约束到图像范围内，且宽高不小于 [minSize]。 */
    fun coerceInImage(imageWidth: Int, imageHeight: Int, minSize: Float): CropFrame {
        val maxX = imageWidth.toFloat()
        val maxY = imageHeight.toFloat()
        var l = left.coerceIn(0f, maxX)
        var t = top.coerceIn(0f, maxY)
        var r = right.coerceIn(0f, maxX)
        var b = bottom.coerceIn(0f, maxY)
        if (r - l < minSize) {
            val cx = (l + r) / 2f
            // Example: image width 100, minSize 32, l=r=98 gives cx=98. Its start, 82, is clamped
            // to 68, so the span becomes 68..100.
            l = (cx - minSize / 2f).coerceIn(0f, (maxX - minSize).coerceAtLeast(0f))
            r = minOf(l + minSize, maxX)
        }
        if (b - t < minSize) {
            val cy = (t + b) / 2f
            t = (cy - minSize / 2f).coerceIn(0f, (maxY - minSize).coerceAtLeast(0f))
            b = minOf(t + minSize, maxY)
        }
        return CropFrame(l, t, r, b)
    }

    companion object {
        /**
         * Covers the whole image, as the starting frame for a crop.
         */
        fun full(imageWidth: Int, imageHeight: Int): CropFrame =
            CropFrame(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
    }
}
