package com.telravo.app.features.profile.viewhistory

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.telravo.app.api.model.CirclePostItem

internal suspend fun loadMoreWhenNearEnd(
    listState: LazyListState,
    model: ViewHistoryScreenModel,
    posts: State<List<CirclePostItem>>,
    hasMore: State<Boolean>,
    isLoading: State<Boolean>,
    isLoadingMore: State<Boolean>,
) {
    // Runs only when the last visible index changes. With 20 posts, reaching index 17 or later
    // requests more, unless nothing is left or a load is running.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
        .collect { lastVisibleIndex ->
            val shouldLoadMore = lastVisibleIndex != null &&
                lastVisibleIndex >= posts.value.size - 3 &&
                hasMore.value &&
                !isLoading.value &&
                !isLoadingMore.value
            if (shouldLoadMore) {
                model.loadMore()
            }
        }
}
