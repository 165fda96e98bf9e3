/*
 * Runs one silent refresh when a refresh is pending and the screen is active, on top and in the
 * foreground.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HomeBodyRefreshCoroutine(
    val isActive: Boolean,
    val isTopScreen: Boolean,
    val appForeground: Boolean,
    val model: GroupBuyHomeScreenModel,
    val refreshPending: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (!refreshPending.value) return
        if (!isActive || !isTopScreen || !appForeground) return
        // The flag is cleared before refreshing, so each pending request causes one refresh. While
        // the screen is hidden, the request stays pending.
        refreshPending.value = false
        model.refreshSilently()
    }
}
