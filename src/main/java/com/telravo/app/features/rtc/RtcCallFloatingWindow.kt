package com.telravo.app.features.rtc

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/**
 * 将悬浮窗吸附到指定的左/右边缘。
 */
suspend fun snapToFloatingEdge(
    fromEdge: FloatingEdge,
    offsetX: Animatable<Float, AnimationVector1D>,
    maxX: Float,
) {
    // Any other edge leaves offsetX unchanged.
    when (fromEdge) {
        FloatingEdge.LEFT -> offsetX.snapTo(0f)
        FloatingEdge.RIGHT -> offsetX.snapTo(maxX)
        else -> {}
    }
}

/**
 * 拖拽悬浮窗口，位置限制在可用范围内。
 */
suspend fun dragFloatingWindow(
    dragAmount: Offset,
    offsetX: Animatable<Float, AnimationVector1D>,
    minX: Float,
    maxX: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    maxY: Float,
) {
    // X is kept within [minX, maxX] and Y within [0, maxY]. For example, x = 10 dragged by -30
    // with minX = 0 ends at 0.
    offsetX.snapTo((offsetX.value + dragAmount.x).coerceIn(minX, maxX))
    offsetY.snapTo((offsetY.value + dragAmount.y).coerceIn(0f, maxY))
}
