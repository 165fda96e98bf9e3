/*
 * Asks the home screen model for location permission while the screen is showing.
 */
package com.telravo.app.features.groupbuy

import kotlinx.coroutines.CoroutineScope

internal class HomeBodyLocationPermissionCoroutine(
    val isActive: Boolean,
    val isTopScreen: Boolean,
    val appForeground: Boolean,
    val model: GroupBuyHomeScreenModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // If any one of the three flags is false, this run skips the request.
        if (!isActive || !isTopScreen || !appForeground) return
        model.requestLocationPermissionIfNeeded()
    }
}
