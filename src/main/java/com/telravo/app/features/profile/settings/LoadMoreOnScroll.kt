/*
 * Suspends for as long as the calling coroutine runs, and turns each reading of true from
 * shouldLoadMore into one page load.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.telravo.app.api.model.TransactionRecord

/** 监听 [shouldLoadMore]，每当其变为 true 时加载下一页 */
internal suspend fun loadMoreOnScroll(
    shouldLoadMore: State<Boolean>,
    screen: TransactionRecordScreen,
    startTime: String?,
    endTime: String?,
    relatedUserId: Long?,
    isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    currentPage: androidx.compose.runtime.MutableState<Int>,
    selectedTypeChip: androidx.compose.runtime.MutableState<Int>,
    pageSize: Int,
    records: androidx.compose.runtime.MutableState<List<TransactionRecord>>,
    totalCount: androidx.compose.runtime.MutableState<Long>,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    loadMoreFailed: androidx.compose.runtime.MutableState<Boolean>,
) {
    // snapshotFlow emits the current value first and then only changed values, so a value that
    // stays true does not trigger repeated loads.
    val flow = snapshotFlow { shouldLoadMore.value }
    // Collection is sequential, so a new value is handled only after the previous emit, including
    // its page load, has returned.
    FilterFlow(flow)
        .collect(LoadMoreCollector(screen, startTime, endTime, relatedUserId, isLoadingMore, currentPage, selectedTypeChip, pageSize, records, totalCount, hasMore, loadMoreFailed))
}
