/*
 * Calls GroupBuyConfigStore.ensureLoaded and discards any exception it throws, through
 * runCatching.
 */
package com.telravo.app.features.groupbuy

import kotlinx.coroutines.CoroutineScope

internal class HomeBodyConfigLoadCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { GroupBuyConfigStore.ensureLoaded() }
    }
}
