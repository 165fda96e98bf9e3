/*
 * Animates the offset to minus deleteButtonPx when opening, or to zero when closing. For example,
 * 80 px open gives -80.
 */
package com.telravo.app.features.profile.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateSwipeOffsetCopy(
    offsetX: Animatable<Float, AnimationVector1D>,
    shouldOpen: Boolean,
    deleteButtonPx: Float
) {
    offsetX.animateTo(if (shouldOpen) -deleteButtonPx else 0f)
}
