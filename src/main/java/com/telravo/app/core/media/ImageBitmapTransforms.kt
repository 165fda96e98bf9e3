/*
 * Makes new ImageBitmaps by rotating, cropping or downscaling a source. Each function draws the
 * source onto a fresh bitmap through a standalone CanvasDrawScope at density 1, so one drawing
 * unit equals one pixel. The source itself is never changed. Only scaleBitmapToMaxEdge can return
 * the source instance itself.
 */
package com.telravo.app.core.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/** 顺时针旋转 90°。 */
fun rotateBitmapClockwise90(src: ImageBitmap): ImageBitmap {
    val dstW = src.height
    val dstH = src.width
    val dst = ImageBitmap(dstW, dstH)
    val scope = CanvasDrawScope()
    scope.draw(
        density = Density(1f, 1f),
        layoutDirection = LayoutDirection.Ltr,
        canvas = Canvas(dst),
        size = Size(dstW.toFloat(), dstH.toFloat()),
    ) {
        val cx = 0f
        val cy = 0f
        // Width and height swap, so a 200×100 source gives a 100×200 result. Rotating 90° about
        // the origin moves a source point (x, y) to (-y, x), which lies left of the canvas. The
        // translation shifts it to (dstW - y, x), so the source's top-left corner lands at the
        // result's top-right.
        withTransform({
            translate(dstW.toFloat(), 0f)
            rotate(degrees = 90f, pivot = Offset(cx, cy))
        }) {
            drawImage(
                image = src,
                dstSize = IntSize(src.width, src.height),
                filterQuality = FilterQuality.High,
            )
        }
    }
    return dst
}

fun cropBitmap(
    src: ImageBitmap,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
): ImageBitmap? {
    // Bounds are clamped into the source rather than rejected. With a 100-pixel-wide source, left
    // 90 and width 50 give l = 90 and w = 10. A negative left becomes 0.
    if (width <= 0 || height <= 0) return null
    val l = left.coerceIn(0, src.width - 1)
    val t = top.coerceIn(0, src.height - 1)
    val w = width.coerceIn(1, src.width - l)
    val h = height.coerceIn(1, src.height - t)
    val dst = ImageBitmap(w, h)
    val scope = CanvasDrawScope()
    scope.draw(
        density = Density(1f, 1f),
        layoutDirection = LayoutDirection.Ltr,
        canvas = Canvas(dst),
        size = Size(w.toFloat(), h.toFloat()),
    ) {
        drawImage(
            image = src,
            srcOffset = IntOffset(l, t),
            srcSize = IntSize(w, h),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(w, h),
            filterQuality = FilterQuality.High,
        )
    }
    return dst
}

/** 最长边不超过 [maxEdge]（等比缩放）。 */
fun scaleBitmapToMaxEdge(src: ImageBitmap, maxEdge: Int): ImageBitmap {
    if (maxEdge <= 0) return src
    val longEdge = maxOf(src.width, src.height)
    // When nothing needs shrinking, or maxEdge is not positive, no copy is made and the caller
    // gets the same instance back.
    if (longEdge <= maxEdge) return src
    // Example: 4000×3000 with maxEdge 1000 gives scale 0.25 and a 1000×750 result.
    // coerceAtLeast(1) stops a very thin side from rounding to zero pixels.
    val scale = maxEdge.toFloat() / longEdge.toFloat()
    val dstW = (src.width * scale).roundToInt().coerceAtLeast(1)
    val dstH = (src.height * scale).roundToInt().coerceAtLeast(1)
    val dst = ImageBitmap(dstW, dstH)
    val scope = CanvasDrawScope()
    scope.draw(
        density = Density(1f, 1f),
        layoutDirection = LayoutDirection.Ltr,
        canvas = Canvas(dst),
        size = Size(dstW.toFloat(), dstH.toFloat()),
    ) {
        drawImage(
            image = src,
            dstSize = IntSize(dstW, dstH),
            filterQuality = FilterQuality.High,
        )
    }
    return dst
}
