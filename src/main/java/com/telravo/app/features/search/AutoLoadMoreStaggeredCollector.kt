/*
 * Reads the paging flags and load callback through State on every emit, so collection never needs
 * restarting when they change.
 */
package com.telravo.app.features.search

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * Version of [AutoLoadMoreCollector] for a staggered grid.
 * Threshold is 4 items from the end.
 */
private class AutoLoadMoreStaggeredCollector(
    private val hasMoreNow: State<Boolean>,
    private val loadingNow: State<Boolean>,
    private val loadMoreNow: State<() -> Unit>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, totalItems) = value
        // With 20 items, a last visible index of 16 or more triggers; a total of 0 never does, and
        // emits are ignored while a load runs.
        if (totalItems > 0 && lastVisible >= totalItems - 4 && hasMoreNow.value && !loadingNow.value) {
            loadMoreNow.value.invoke()
        }
    }
}
