/*
 * Jumps the offset straight to target with no animation, stopping any animation still running on
 * it.
 */
package com.telravo.app.features.group.members

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetToTarget(offsetX: Animatable<Float, AnimationVector1D>, target: Float) {
    offsetX.snapTo(target)
}
