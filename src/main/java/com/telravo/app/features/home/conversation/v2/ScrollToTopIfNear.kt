package com.telravo.app.features.home.conversation.v2

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTopIfNear(
    firstEntryKey: String?,
    entries: List<ListEntry>,
    listState: LazyListState,
) {
    // Scroll back to the top only when the list is already near it
    if (firstEntryKey != null && entries.isNotEmpty() &&
        listState.firstVisibleItemIndex <= 2
    ) {
        listState.animateScrollToItem(0)
    }
}
