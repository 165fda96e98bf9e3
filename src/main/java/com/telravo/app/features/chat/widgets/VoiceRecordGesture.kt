package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Detect a hold-to-record gesture.
 * Reports CANCEL while the finger is dragged up past the threshold, so
 * releasing there ends the recording in the cancel state.
 */
suspend fun AwaitPointerEventScope.detectVoiceRecordGesture(
    onVoiceRecordStart: () -> Unit,
    voiceCancelThresholdPx: Float,
    onVoiceRecordMove: (VoiceRecordState) -> Unit,
    onVoiceRecordEnd: (VoiceRecordState) -> Unit,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    onVoiceRecordStart()
    var state = VoiceRecordState.RECORDING
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.first()
        // Position is local to this element, so y goes negative once the finger is above its top
        // edge; exactly -threshold still counts as RECORDING.
        val dy = change.position.y
        val newState = if (dy < -voiceCancelThresholdPx) {
            VoiceRecordState.CANCEL
        } else {
            VoiceRecordState.RECORDING
        }
        // Move is reported only on a state change, not on every pointer event.
        if (newState != state) {
            state = newState
            onVoiceRecordMove(state)
        }
        // The loop ends only when every pointer is lifted, not just the first one.
        if (event.changes.all { !it.pressed }) break
    }
    onVoiceRecordEnd(state)
}
