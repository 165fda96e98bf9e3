/*
 * Settles a released row: past half of menuWidthPx it animates to -menuWidthPx and then calls
 * onOpenRequest, otherwise it animates to 0 and then calls onCloseRequest.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun officialServiceRowSettle(
    offsetX: Animatable<Float, AnimationVector1D>,
    menuWidthPx: Float,
    onOpenRequest: () -> Unit,
    onCloseRequest: () -> Unit,
) {
    if (offsetX.value < -menuWidthPx / 2) {
        offsetX.animateTo(-menuWidthPx)
        onOpenRequest()
    } else {
        offsetX.animateTo(0f)
        onCloseRequest()
    }
}
