/*
 * Jumps a swipe offset straight to target without animation, stopping any animation running on it.
 */
package com.telravo.app.features.profile.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipeOffset(offsetX: Animatable<Float, AnimationVector1D>, target: Float) =
    offsetX.snapTo(target)
