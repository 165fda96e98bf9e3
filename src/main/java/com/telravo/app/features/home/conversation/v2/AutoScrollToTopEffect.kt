package com.telravo.app.features.home.conversation.v2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

// Keeps the list at the top as long as the user has not dragged it.
suspend fun autoScrollToTopEffect(userScrolledList: MutableState<Boolean>, listState: LazyListState) {
    // The flag is read once at start, so a later drag doesn't stop this collection.
    if (userScrolledList.value) return
    snapshotFlow { listState.firstVisibleItemIndex }
        .collect { firstVisibleIndex -> if (firstVisibleIndex != 0) listState.scrollToItem(0) }
}
