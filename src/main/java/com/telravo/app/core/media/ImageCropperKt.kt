/*
 * Holds the geometry shared by the image crop flow. EXIF_ROTATED tells ImageCropper which
 * orientations swap width and height. The bg functions model a viewport that shows the source at a
 * cover-fit scale times a user zoom, panned from center by an offset, and map that view back to a
 * rectangle in source pixels. bgBaseScale feeds the other three functions, so pan limits and crop
 * rectangles use the same scale.
 */
@file:JvmName("ImageCropperKt")

package com.telravo.app.core.media

import android.media.ExifInterface
import kotlin.math.roundToInt

/** 需要交换宽高的 EXIF 方向（旋转 90° / 270° 及两种转置） */
internal val EXIF_ROTATED = setOf(
    ExifInterface.ORIENTATION_ROTATE_90,
    ExifInterface.ORIENTATION_ROTATE_270,
    ExifInterface.ORIENTATION_TRANSPOSE,
    ExifInterface.ORIENTATION_TRANSVERSE,
)

internal const val BG_CROP_ASPECT = 1.9f

internal const val BG_CROP_MAX_SCALE = 6f

/**
 * Example: a 2000x1000 source in a 380x200 viewport gives base max(0.19, 0.2) = 0.2, and zoom 2
 * makes effective 0.4. The rect is then 950x500, and zero offset centers it at left 525, top 250.
 * A positive offset moves the rect toward lower source coordinates. Zoom below 1 is treated as 1,
 * and non-positive sizes return null.
 */
internal fun bgCropRect(
    srcW: Int,
    srcH: Int,
    viewportW: Float,
    viewportH: Float,
    userScale: Float,
    offsetX: Float,
    offsetY: Float,
): BgCropRect? {
    if (srcW <= 0 || srcH <= 0 || viewportW <= 0f || viewportH <= 0f) return null
    val base = bgBaseScale(srcW, srcH, viewportW, viewportH)
    val effective = base * userScale.coerceAtLeast(1f)
    if (effective <= 0f) return null
    val rectW = viewportW / effective
    val rectH = viewportH / effective
    val left = (srcW / 2f - offsetX / effective - rectW / 2f)
        .roundToInt().coerceIn(0, srcW - 1)
    val top = (srcH / 2f - offsetY / effective - rectH / 2f)
        .roundToInt().coerceIn(0, srcH - 1)
    val w = rectW.roundToInt().coerceIn(1, srcW - left)
    val h = rectH.roundToInt().coerceIn(1, srcH - top)
    return BgCropRect(left, top, w, h)
}

/**
 * Cover-fit scale: the larger ratio, so the scaled image fills both viewport sides; 1 when the
 * source size is not positive.
 */
internal fun bgBaseScale(srcW: Int, srcH: Int, viewportW: Float, viewportH: Float): Float =
    if (srcW <= 0 || srcH <= 0) 1f else maxOf(viewportW / srcW, viewportH / srcH)

/**
 * Half of how far the scaled width exceeds the viewport, or zero when it fits. With the example
 * above at zoom 2, 2000*0.2*2 = 800 gives (800-380)/2 = 210. Unlike bgCropRect, userScale is used
 * here without clamping.
 */
internal fun bgMaxPanX(srcW: Int, srcH: Int, viewportW: Float, viewportH: Float, userScale: Float): Float {
    val scaledW = srcW * bgBaseScale(srcW, srcH, viewportW, viewportH) * userScale
    return ((scaledW - viewportW) / 2f).coerceAtLeast(0f)
}

internal fun bgMaxPanY(srcW: Int, srcH: Int, viewportW: Float, viewportH: Float, userScale: Float): Float {
    val scaledH = srcH * bgBaseScale(srcW, srcH, viewportW, viewportH) * userScale
    return ((scaledH - viewportH) / 2f).coerceAtLeast(0f)
}
