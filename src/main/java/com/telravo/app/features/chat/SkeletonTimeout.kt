/*
 * Waits 3000 ms, then marks the skeleton placeholder as timed out.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun skeletonTimeout(skeletonTimedOut: MutableState<Boolean>) {
    delay(3000L)
    skeletonTimedOut.value = true
}
