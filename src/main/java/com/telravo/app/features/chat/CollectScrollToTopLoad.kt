/*
 * Watches the list's scroll position and passes an at-top flag to ChatScreenLoadMoreCollector,
 * which decides whether to load older history.
 */
package com.telravo.app.features.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal suspend fun collectScrollToTopLoad(
    listState: LazyListState,
    model: ChatScreenModel,
    hasMoreHistoryState: State<Boolean>,
    isLoadingState: State<Boolean>,
    lastLoadTriggerTime: MutableState<Long>
) {
    snapshotFlow {
        // True only when the first item is fully shown with zero offset. snapshotFlow emits only
        // on change, so staying at the top gives one attempt, and later changes to the other two
        // states do not cause a new one.
        listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
    }.collect(
        ChatScreenLoadMoreCollector(
            model = model,
            hasMoreHistoryState = hasMoreHistoryState,
            isLoadingState = isLoadingState,
            lastLoadTriggerTime = lastLoadTriggerTime
        )
    )
}
