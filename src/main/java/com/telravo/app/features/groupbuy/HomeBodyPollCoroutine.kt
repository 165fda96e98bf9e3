/*
 * Calls the model's pollFirstPage repeatedly on a fixed delay, starting only when the screen is
 * active, on top and in the foreground.
 */
package com.telravo.app.features.groupbuy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HomeBodyPollCoroutine(
    private val isActive: Boolean,
    private val isTopScreen: Boolean,
    private val appForeground: Boolean,
    private val model: GroupBuyHomeScreenModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (!isActive || !isTopScreen || !appForeground) return
        // Poll the first page every 30 seconds while visible.
        while (true) {
            // The delay comes first, so the first poll happens one full interval after start. The
            // flags are checked only once, so only cancellation ends the loop.
            delay(GroupBuyHomeScreenModel.HOME_POLL_INTERVAL_MS)
            model.pollFirstPage()
        }
    }
}
