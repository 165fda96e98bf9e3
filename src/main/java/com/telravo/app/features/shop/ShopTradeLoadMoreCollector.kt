/*
 * Drives paging from a scroll flow: each pair of last visible index and total calls the current
 * load-more lambda once near the end.
 */
package com.telravo.app.features.shop

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class ShopTradeLoadMoreCollector<T>(
    private val hasMoreNow: State<Boolean>,
    private val loadingNow: State<Boolean>,
    private val loadMoreNow: State<() -> Unit>,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val total = value.second
        if (total <= 0) return
        val lastVisible = value.first
        // With total 20, index 17 passes and 16 returns.
        if (lastVisible < total - 3) return
        if (!hasMoreNow.value || loadingNow.value) return
        loadMoreNow.value.invoke()
    }
}
