/*
 * Waits 300 ms, then marks the skeleton placeholder as allowed to show.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun skeletonAllowed(skeletonAllowed: MutableState<Boolean>) {
    delay(300L)
    skeletonAllowed.value = true
}
