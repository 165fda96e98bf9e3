/*
 * Decrements a shared Compose counter once a second until it reaches zero; a start at or below
 * zero returns at once.
 */
package com.telravo.app.features.login

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun bindPhoneCountdown(countdown: MutableIntState) {
    while (countdown.intValue > 0) {
        delay(1_000)
        countdown.intValue = countdown.intValue - 1
    }
}
