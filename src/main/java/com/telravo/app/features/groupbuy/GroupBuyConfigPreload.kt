/*
 * Warms the shared config cache, discarding any exception the load throws.
 */
package com.telravo.app.features.groupbuy

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.preloadGroupBuyConfig() {
    runCatching { GroupBuyConfigStore.ensureLoaded() }
}
