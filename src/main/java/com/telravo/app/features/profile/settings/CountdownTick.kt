package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun tickCountdown(codeCountdown: MutableIntState) {
    if (codeCountdown.intValue > 0) {
        delay(1000)
        codeCountdown.intValue = codeCountdown.intValue - 1
    }
}
