/*
 * Handles one touch gesture in the image editor. On first touch it selects the topmost sticker
 * under the finger and clears any text selection. While fingers stay down, pinch and drag then
 * resize and move that sticker. Each change replaces the ops list with a new one.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.TextMeasurer
import kotlin.math.min

private suspend fun AwaitPointerEventScope.handleImageEditorGestures(
    geom: ImageGeometry,
    ops: MutableState<List<EditOp>>,
    selectedStickerId: MutableState<Long?>,
    selectedTextId: MutableState<Long?>,
    base: MutableState<ImageBitmap?>,
    textMeasurer: TextMeasurer
) {
    // requireUnconsumed = false lets the touch be seen even if another handler consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)

    // 取最上层（最后绘制）的命中贴纸
    val hit = ops.value.asReversed()
        .filterIsInstance<EditOp.Sticker>()
        .firstOrNull { hitSticker(it, geom.screenToImage(down.position), textMeasurer) }
    selectedStickerId.value = hit?.id
    selectedTextId.value = null
    // With no sticker hit, the touch is left unconsumed so other handlers can still act on it.
    if (hit == null) return

    down.consume()
    val stickerId = hit.id

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        // The gesture ends once every finger is lifted.
        if (pressed.isEmpty()) return

        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        if (zoom != 1f || pan != Offset.Zero) {
            // If the base bitmap is not loaded yet, the gesture ends here.
            val bitmap = base.value ?: return
            // 贴纸尺寸上限为图片短边的 90%
            val maxSize = min(bitmap.width, bitmap.height) * 0.9f
            ops.value = ops.value.map { op ->
                if (op is EditOp.Sticker && op.id == stickerId) {
                    op.copy(
                        center = op.center + pan / geom.scale,
                        sizePx = (op.sizePx * zoom).coerceIn(20f, maxSize)
                    )
                } else {
                    op
                }
            }
        }
        pressed.forEach { it.consume() }
    }
}
