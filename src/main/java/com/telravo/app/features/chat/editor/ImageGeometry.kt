/*
 * Maps between image pixels and canvas coordinates with one uniform scale plus an offset;
 * screenToImage inverts imageToScreen.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.geometry.Offset
import kotlin.math.min

data class ImageGeometry(
    val imageWidth: Int,
    val imageHeight: Int,
    val scale: Float,
    val offset: Offset
) {
    fun imageToScreen(p: Offset): Offset = Offset(p.x * scale + offset.x, p.y * scale + offset.y)
    fun screenToImage(p: Offset): Offset = Offset((p.x - offset.x) / scale, (p.y - offset.y) / scale)

    companion object {
        fun fit(imageWidth: Int, imageHeight: Int, canvasWidth: Float, canvasHeight: Float): ImageGeometry {
            // Non-positive sizes fall back to scale 1 with no offset.
            if (imageWidth <= 0 || imageHeight <= 0 || canvasWidth <= 0f || canvasHeight <= 0f) {
                return ImageGeometry(imageWidth, imageHeight, 1f, Offset.Zero)
            }
            // The tighter axis sets the scale and the image is centered: a 1000x500 image on an
            // 800x800 canvas gives s 0.8, ox 0, oy 200.
            val s = min(canvasWidth / imageWidth.toFloat(), canvasHeight / imageHeight.toFloat())
            val ox = (canvasWidth - imageWidth * s) / 2f
            val oy = (canvasHeight - imageHeight * s) / 2f
            return ImageGeometry(imageWidth, imageHeight, s, Offset(ox, oy))
        }
    }
}
