/*
 * Tweens an offset over 160 milliseconds to one of two rest points, chosen by shouldOpen.
 */
package com.telravo.app.features.group.members

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateOpenOrClose(
    offsetX: Animatable<Float, AnimationVector1D>,
    shouldOpen: Boolean,
    maxPx: Float
) {
    // Opening targets -maxPx, a leftward shift: with maxPx 120 the offset ends at -120.
    offsetX.animateTo(
        targetValue = if (shouldOpen) -maxPx else 0f,
        animationSpec = tween(durationMillis = 160)
    )
}
