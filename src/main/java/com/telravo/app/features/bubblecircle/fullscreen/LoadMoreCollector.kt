/*
 * Turns each emitted page index and post count into at most one load-more request for its tab. It
 * fires only while the feed is on top, more posts exist and no load is running.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * Asks for more posts of [tab] when the shown page gets within three of the end.
 */
class LoadMoreCollector(
    private val tab: Int,
    private val isTopNow: State<Boolean>,
    private val currentHasMore: State<Boolean>,
    private val currentLoading: State<Boolean>,
    private val currentOnLoadMore: State<(Int) -> Unit>
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val index = value.first
        val total = value.second
        if (isTopNow.value) {
            // An empty list never triggers a load. With total 20, pages 17, 18 and 19 qualify,
            // since 17 >= 20 - 3.
            if (total <= 0) {
                return
            } else if (index >= total - 3 &&
                currentHasMore.value &&
                !currentLoading.value
            ) {
                currentOnLoadMore.value.invoke(tab)
                return
            } else {
                return
            }
        } else {
            return
        }
    }
}
