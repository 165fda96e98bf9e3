/*
 * Animates a row's horizontal offset to the left by the delete button's width to reveal it, or
 * back to zero.
 */
package com.telravo.app.features.profile.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    shouldOpen: Boolean,
    deleteButtonPx: Float
) {
    offsetX.animateTo(if (shouldOpen) -deleteButtonPx else 0f)
}
