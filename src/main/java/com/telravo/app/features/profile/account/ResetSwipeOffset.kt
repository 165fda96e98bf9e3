/*
 * Animates a swipe offset back to zero, suspending until the animation ends.
 */
package com.telravo.app.features.profile.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetSwipeOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f)
}
