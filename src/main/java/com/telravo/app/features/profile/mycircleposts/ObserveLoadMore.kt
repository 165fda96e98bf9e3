/*
 * Watches the list's scroll position and asks the model for the next page when the collector's
 * paging checks pass.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.telravo.app.api.model.CirclePostItem

private suspend fun observeLoadMore(
    listState: LazyListState,
    model: MyCirclePostsScreenModel,
    postsState: State<List<CirclePostItem>>,
    hasMoreState: State<Boolean>,
    isLoadingState: State<Boolean>,
    isLoadingMoreState: State<Boolean>,
) {
    // snapshotFlow re-reads the layout on each snapshot change and emits only when the last
    // visible index changes; the index is null while nothing is laid out.
    snapshotFlow {
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    }.collect(
        LoadMoreCollector(
            model = model,
            postsState = postsState,
            hasMoreState = hasMoreState,
            isLoadingState = isLoadingState,
            isLoadingMoreState = isLoadingMoreState,
        )
    )
}
