package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HomeBodyActiveRefreshCoroutine(
    val isActive: Boolean,
    val appForeground: Boolean,
    val lastActive: MutableState<Boolean>,
    val lastForeground: MutableState<Boolean>,
    val refreshPending: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A refresh is due when the screen becomes active or the app comes back to the foreground.
        val activeChanged = isActive && !lastActive.value
        val foregroundChanged = appForeground && !lastForeground.value
        // Stored only after comparing, so just a false-to-true change counts; staying true adds
        // nothing.
        lastActive.value = isActive
        lastForeground.value = appForeground
        if (activeChanged || foregroundChanged) {
            // This only sets the flag; HomeBodyRefreshCoroutine performs the refresh and clears
            // it.
            refreshPending.value = true
        }
    }
}
