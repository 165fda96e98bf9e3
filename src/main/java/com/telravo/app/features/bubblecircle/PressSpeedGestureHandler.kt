/*
 * Turns taps and long presses on the video area into state changes: a long press sets the speeding
 * flag, releasing clears it, and a tap flips between paused and playing. The handler and
 * togglePlayPause only write MutableState objects supplied by the caller, so the caller's
 * composables react to those writes. The job that hides the pause icon is kept in shared state, so
 * each toggle can cancel the one left by the previous toggle.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 视频区长按倍速手势处理器
 *
 * 封装了：
 * - [detectTapGestures] 的 onLongPress/onPress/onTap 回调
 * - 短按播放/暂停切换
 * - 长按开启倍速，松开后恢复
 */
internal class PressSpeedGestureHandler(
    private val isSpeedingState: MutableState<Boolean>,
    private val isPausedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pauseIconJobState: MutableState<Job?>,
    private val showPauseIconState: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // onPress runs for every press, long or short, so the flag set by onLongPress is cleared
        // once tryAwaitRelease returns, on release or on cancellation.
        detectTapGestures(
            onLongPress = {
                isSpeedingState.value = true
            },
            onPress = {
                tryAwaitRelease()
                isSpeedingState.value = false
            },
            onTap = {
                togglePlayPause(isPausedState, scope, pauseIconJobState, showPauseIconState)
            }
        )
    }
}

/** 短按切换播放 / 暂停：暂停时显示暂停图标，恢复播放时图标淡出。 */
internal fun togglePlayPause(
    isPausedState: MutableState<Boolean>,
    scope: CoroutineScope,
    pauseIconJobState: MutableState<Job?>,
    showPauseIconState: MutableState<Boolean>,
) {
    isPausedState.value = !isPausedState.value
    // Cancelling first stops an earlier hide job, still inside its 300 ms delay, from hiding the
    // icon that a quick re-pause has just shown.
    pauseIconJobState.value?.cancel()
    if (isPausedState.value) {
        showPauseIconState.value = true
    } else {
        // On resume the icon stays for 300 ms before it hides, and the job is stored so that the
        // next toggle can cancel it.
        pauseIconJobState.value = scope.launch {
            kotlinx.coroutines.delay(300)
            showPauseIconState.value = false
        }
    }
}
