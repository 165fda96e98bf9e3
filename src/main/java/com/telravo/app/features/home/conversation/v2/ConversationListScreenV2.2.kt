package com.telravo.app.features.home.conversation.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Opens the swipe menu when dragged past half its width, otherwise closes it.
 */
internal suspend fun settleDragOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    menuWidthPx: Float,
    onOpenRequest: () -> Unit,
    onCloseRequest: () -> Unit,
) {
    val currentOffset = offsetX.value
    // The offset must be strictly past half: with menuWidthPx 200, -100 closes and -101 opens.
    if (currentOffset < -menuWidthPx / 2) {
        offsetX.animateTo(-menuWidthPx)
        onOpenRequest()
    } else {
        offsetX.animateTo(0f)
        onCloseRequest()
    }
}

internal suspend fun resetDragOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f)
}

internal suspend fun dragOffsetBy(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    menuWidthPx: Float,
) {
    // With width 200, an offset of -150 plus a drag of -80 gives -230, which is clamped to -200.
    val newOffset = (offsetX.value + dragAmount).coerceIn(-menuWidthPx, 0f)
    offsetX.snapTo(newOffset)
}
