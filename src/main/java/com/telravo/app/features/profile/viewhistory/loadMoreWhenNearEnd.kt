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
    // Runs when the last visible index, the number of posts or the first-page load changes, so a
    // page that adds only a few visible posts is followed by the next; a failed page changes none
    // of them and is not retried in a loop. With 20 posts, reaching index 17 or later requests
    // more, unless nothing is left or a load is running.
    snapshotFlow { Triple(listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index, posts.value.size, isLoading.value) }
        .collect { (lastVisibleIndex) ->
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
