/*
 * Animates a lazy list to a fixed item index, and invoke suspends, so it must be called from a
 * coroutine.
 */
package com.telravo.app.features.group.members

import androidx.compose.foundation.lazy.LazyListState

/** 滚动到指定 item */
internal class ScrollToItemAction(
    private val listState: LazyListState,
    private val target: Int
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(target)
    }
}
