package com.telravo.app.features.profile

import androidx.compose.foundation.lazy.LazyListState

// Scrolls to item 2 unless it is already fully inside the viewport.
internal suspend fun ensureItemTwoVisible(listState: LazyListState) {
    // A partly clipped item 2, or one not laid out yet, counts as hidden and triggers scrolling.
    val visible =
        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == TAB_ITEM_INDEX }?.let { info ->
            info.offset >= 0 && info.offset + info.size <= listState.layoutInfo.viewportEndOffset
        } ?: false
    
    if (!visible) {
        listState.animateScrollToItem(TAB_ITEM_INDEX)
    }
}
