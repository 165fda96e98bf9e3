/*
 * Watches a staggered grid's scroll position and feeds each new position pair to a
 * LoadMoreTrigger, only outside category mode. The list version handles the opposite mode.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeGridLoadMore(
    isCategoryMode: Boolean,
    gridState: LazyStaggeredGridState,
    hasMoreNow: State<Boolean>,
    loadingMoreNow: State<Boolean>,
    loadMoreNow: State<KFunction<Unit>>,
) {
    // In category mode the grid is not observed, and the function returns at once instead of
    // collecting.
    if (isCategoryMode) return
    // snapshotFlow re-reads layoutInfo when it changes, and distinctUntilChanged passes on only
    // new pairs.
    snapshotFlow {
        val layoutInfo = gridState.layoutInfo
        // -1 marks that no item is visible.
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        lastVisible to layoutInfo.totalItemsCount
    }
        .distinctUntilChanged()
        .collect(
            LoadMoreTrigger(hasMoreNow, loadingMoreNow, loadMoreNow),
        )
}
