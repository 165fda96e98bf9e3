/*
 * Checks each emitted pair against the current paging flags and calls the current load callback
 * near the list's end. All three values are read through State on every emit, so new values are
 * seen without restarting collection.
 */
package com.telravo.app.features.search

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for a [Pair]<Int, Int> of (visible index, total count).
 * Requests the next page once the visible index is within 3 items of the end,
 * more items exist and no load is running.
 */
private class AutoLoadMoreCollector(
    private val hasMoreNow: State<Boolean>,
    private val loadingNow: State<Boolean>,
    private val loadMoreNow: State<() -> Unit>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, totalItems) = value
        // With 20 items, a last visible index of 17 or more triggers; a total of 0 never does, and
        // emits are ignored while a load runs.
        if (totalItems > 0 && lastVisible >= totalItems - 3 && hasMoreNow.value && !loadingNow.value) {
            loadMoreNow.value.invoke()
        }
    }
}
