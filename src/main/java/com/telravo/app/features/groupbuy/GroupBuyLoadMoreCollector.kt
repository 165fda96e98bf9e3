/*
 * Reads the Compose State values on every emitted (last visible, total) pair, so each check uses
 * the latest flags and callback.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * 滚动接近底部时自动加载更多；收集 (lastVisible, total)。
 */
internal class GroupBuyLoadMoreCollector(
    private val hasMoreNow: State<Boolean>,
    private val loadingNow: State<Boolean>,
    private val loadMoreNow: State<() -> Unit>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // Fires within the last three items: with total 20, it triggers once lastVisible reaches
        // 17.
        if (total <= 0 || lastVisible < total - 3 || !hasMoreNow.value || loadingNow.value) {
            return
        }
        loadMoreNow.value()
    }
}
