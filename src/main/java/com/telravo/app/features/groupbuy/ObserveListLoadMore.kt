/*
 * Watches the store list's scroll position only in category mode and feeds each new position pair
 * to a StoreLoadMoreTrigger. It mirrors the grid observer for the other mode.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeListLoadMore(
    isCategoryMode: Boolean,
    listState: LazyListState,
    storeHasMoreNow: State<Boolean>,
    storeLoadingMoreNow: State<Boolean>,
    loadMoreStoresNow: State<KFunction<Unit>>,
) {
    // Outside category mode the list is not observed, so this returns without collecting.
    if (!isCategoryMode) return
    // Collection lasts until the calling coroutine is cancelled, and repeated pairs are dropped
    // before they reach the trigger.
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        // -1 marks that no item is visible.
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        lastVisible to layoutInfo.totalItemsCount
    }
        .distinctUntilChanged()
        .collect(
            StoreLoadMoreTrigger(storeHasMoreNow, storeLoadingMoreNow, loadMoreStoresNow),
        )
}
