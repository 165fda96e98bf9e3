/*
 * Each call moves a countdown forward by at most one one-second step. The Int overload routes
 * through CallbackIntState.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun tickCountdown(codeCountdown: MutableIntState) {
    // Zero or negative returns at once, without waiting.
    if (codeCountdown.intValue > 0) {
        delay(1000)
        codeCountdown.intValue = codeCountdown.intValue - 1
    }
}

/** 倒计时走一秒：[value] 大于 0 时一秒后以 value - 1 回调 */
internal suspend fun tickCountdown(value: Int, onTick: (Int) -> Unit) =
    tickCountdown(CallbackIntState(value, onTick))
