package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies the pager page into the highlighted tab index only while scrolling; emissions that are
 * not scrolling are ignored.
 */
private class HighlightPageCollector(
    private val visibleTabs: List<Int>,
    private val highlightPage: MutableState<Int>
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (isScrolling, page) = value
        // With three tabs, page 5 becomes 2; an empty tab list makes coerceIn throw.
        if (isScrolling) highlightPage.value = page.coerceIn(0, visibleTabs.size - 1)
    }
}
