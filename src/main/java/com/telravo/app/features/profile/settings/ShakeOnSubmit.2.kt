package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun shakeOnSubmit(
    shakeOffset: Animatable<Float, AnimationVector1D>,
) {
    triggerShake(shakeOffset)
}
