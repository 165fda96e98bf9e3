package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Moves the pager back onto the last page when it stands past the end of the list.
 */
class ScrollBackCollector(
    private val pagerState: PagerState,
    private val savedPages: MutableMap<Int, Int>,
    private val tab: Int
) : FlowCollector<Triple<Int, Boolean, Boolean>> {

    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val count = value.first
        val active = value.second
        val busy = value.third
        // Skipped while busy or when the list is empty. With count 5 and page 7, the pager moves
        // to page 4 and 4 becomes the tab's saved page.
        if (active && !busy && count > 0 && pagerState.currentPage > count - 1) {
            pagerState.requestScrollToPage(count - 1)
            savedPages[tab] = count - 1
        }
    }
}
