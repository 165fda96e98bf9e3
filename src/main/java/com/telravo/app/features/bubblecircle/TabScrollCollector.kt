/*
 * Turns pairs of scrolling flag and settled page into tab selection: a scroll sets the shared
 * userScrolled flag, and the next idle emission clears it and reports the tab that tabOfPage gives
 * for the page if it differs from the current one.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class TabScrollCollector(
    private val userScrolled: Ref.BooleanRef,
    private val visibleTabs: List<Int>,
    private val onTabSelected: (Int) -> Unit,
    private val selectedTabNow: State<Int>
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (isScrolling, committedPage) = value
        if (isScrolling) {
            userScrolled.element = true
        } else if (userScrolled.element) {
            userScrolled.element = false
            val committedTab = tabOfPage(visibleTabs, committedPage)
            if (committedTab != selectedTabNow.value) {
                onTabSelected(committedTab)
            }
        }
    }
}
