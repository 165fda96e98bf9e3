/*
 * Tweens the offset back to zero over 160 milliseconds, suspending the caller until the animation
 * completes or is cancelled.
 */
package com.telravo.app.features.group.members

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateOffsetToZeroAfterRelease(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, animationSpec = tween(durationMillis = 160))
}
