/*
 * Takes pairs of (last visible index, total items) and calls the current load-more callback once
 * scrolling nears the end of the list.
 */
package com.telravo.app.features.shop.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val hasMoreNow: State<Boolean>,
    private val loadingMoreNow: State<Boolean>,
    private val loadMoreNow: State<() -> Unit>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisibleIndex, totalItems) = value
        // Only the last three items pass: with 20 items, index 17 onward continues. An empty list
        // never loads.
        if (totalItems <= 0 || lastVisibleIndex < totalItems - 3) return
        if (!hasMoreNow.value || loadingMoreNow.value) return
        loadMoreNow.value.invoke()
    }
}
