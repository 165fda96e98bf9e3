/*
 * Suspends while tweening the offset for 160 milliseconds toward the open or closed position.
 */
package com.telravo.app.features.group.members

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateOpenOrCloseAlt(
    offsetX: Animatable<Float, AnimationVector1D>,
    shouldOpen: Boolean,
    maxPx: Float
) {
    // maxPx is negated, so opening moves left: maxPx 80 gives -80, while closing always gives 0.
    offsetX.animateTo(
        targetValue = if (shouldOpen) -maxPx else 0f,
        animationSpec = tween(durationMillis = 160)
    )
}
