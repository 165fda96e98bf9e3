/*
 * Restores the pager once to the page in want, driven by RestoreFeedSignal emissions. The refs
 * restored, userTookOver, want and loadRequestedAtSize are shared with the caller and persist
 * across emissions. Any scroll before the restore cancels it for good. While the wanted page lies
 * past the loaded posts, it requests more posts, at most once per list size, before settling.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Scrolls the pager back to the wanted page once, loading more posts first while
 * the wanted page is not loaded yet, unless the user has started scrolling.
 */
internal class RestoreFeedCollector(
    private val restored: Ref.BooleanRef,
    private val userTookOver: Ref.BooleanRef,
    private val want: Ref.IntRef,
    private val loadRequestedAtSize: Ref.IntRef,
    private val tab: Int,
    private val pagerState: PagerState,
    private val currentOnLoadMore: State<(Int) -> Unit>
) : FlowCollector<RestoreFeedSignal> {

    override suspend fun emit(value: RestoreFeedSignal) {
        if (restored.element) {
            return
        }
        if (value.scrolling) {
            userTookOver.element = true
            return
        } else if (userTookOver.element || !value.top) {
            return
        } else if (value.size <= 0) {
            return
        } else if (want.element <= value.size - 1) {
            if (pagerState.currentPage != want.element) {
                pagerState.requestScrollToPage(want.element)
            }
            restored.element = true
            return
        } else if (value.loading) {
            return
        } else if (!value.canLoadMore) {
            want.element = value.size - 1
        } else if (loadRequestedAtSize.element < 0 ||
            value.size > loadRequestedAtSize.element
        ) {
            // Example: want 30, size 20. The first idle emission records 20 and loads. If the list
            // is still 20 afterwards, want drops to 19 and the pager goes to the last post. If the
            // list grows to 40, page 30 is reached by the earlier branch.
            loadRequestedAtSize.element = value.size
            currentOnLoadMore.value.invoke(tab)
            return
        } else {
            want.element = value.size - 1
        }
        if (pagerState.currentPage != want.element) {
            pagerState.requestScrollToPage(want.element)
        }
        restored.element = true
        return
    }
}
