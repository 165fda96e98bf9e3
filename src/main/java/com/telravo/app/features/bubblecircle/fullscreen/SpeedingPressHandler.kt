/*
 * Clears a shared speeding flag from a press gesture callback.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class SpeedingPressHandler(
    private val speeding: MutableState<Boolean>
) {
    // Stops speeding once the press is released or cancelled.
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        // The Boolean from tryAwaitRelease is ignored, so a cancelled press resets the flag just
        // as a release does.
        scope.tryAwaitRelease()
        speeding.value = false
    }
}
