/*
 * Collects pairs of last visible index and total item count, and requests the next page when the
 * end is near. It reads the latest flags and callback through Compose State at each emission.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreTrigger(
    private val hasMoreNow: State<Boolean>,
    private val loadingMoreNow: State<Boolean>,
    private val loadMoreNow: State<KFunction<Unit>>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, totalItems) = value
        // With no items there is nothing to page past, so nothing is requested.
        if (totalItems <= 0) return
        // Load the next page once one of the last three items is visible.
        val threshold = totalItems - 3
        // With 20 items the threshold is 17, so only indices 17 to 19 qualify. The loading flag
        // blocks further calls while it is true.
        if (lastVisible >= threshold && hasMoreNow.value && !loadingMoreNow.value) {
            (loadMoreNow.value as () -> Unit).invoke()
        }
    }
}
