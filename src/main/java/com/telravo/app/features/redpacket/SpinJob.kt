/*
 * Spins a Compose Animatable through two turns from zero; the scope extension gives callers a
 * single suspend call that returns once the spin ends.
 */
package com.telravo.app.features.redpacket

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

// 旋转动画：先归零，再用 900ms 线性动画转两圈。
private class SpinJob(private val spin: Animatable<Float, AnimationVector1D>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Without this reset, a second call would start at 720 and animate nowhere.
        spin.snapTo(0f)
        spin.animateTo(
            targetValue = 360f * 2f, // 两圈
            animationSpec = tween(durationMillis = 900, easing = LinearEasing),
        )
    }
}

/**
 * Each call builds a new SpinJob and runs it on the receiver scope.
 */
internal suspend fun CoroutineScope.spinJob(spin: Animatable<Float, AnimationVector1D>) = SpinJob(spin)(this)
