/*
 * Runs locateAndFill while the locating flag is true, and clears the flag in finally so it resets
 * even if locating throws or the coroutine is cancelled.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.api.MapProvider

suspend fun locateCurrentPosition(
    locating: MutableState<Boolean>,
    message: MutableState<String>,
    provider: MutableState<MapProvider>,
    latestOnChange: State<(GroupBuyPickedAddress) -> Unit>,
    latestValue: State<GroupBuyPickedAddress>,
    manualMode: MutableState<Boolean>
) {
    locating.value = true
    try {
        // The update lambda reads both State holders only when it is invoked, so each transform
        // applies to the newest address and callback.
        locateAndFill(
            message = message,
            provider = provider,
            update = { transform -> latestOnChange.value(transform(latestValue.value)) },
            isManualMode = manualMode
        )
    } finally {
        locating.value = false
    }
}
