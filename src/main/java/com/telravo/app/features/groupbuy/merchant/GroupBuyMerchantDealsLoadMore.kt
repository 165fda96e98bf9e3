package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

private suspend fun loadMoreIfNeeded(
    listState: LazyListState,
    model: GroupBuyMerchantDealsScreenModel,
    hasMore: State<Boolean>,
    loadingMore: State<Boolean>,
    loading: State<Boolean>,
) {
    // No request while no pages remain or any load is in flight.
    if (!hasMore.value || loadingMore.value || loading.value) return
    // Nothing visible yet means nothing is loaded.
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return
    // Fetch the next page once the last visible item is within two of the end.
    if (lastVisible >= listState.layoutInfo.totalItemsCount - 2) {
        model.loadMore()
    }
}
