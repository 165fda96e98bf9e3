/*
 * Each emitted value from the paging flow loads the page after currentPage, using the selected
 * type chip and the fixed time range and user filter. A successful load appends that page to
 * records and updates currentPage, totalCount and hasMore. isLoadingMore is set before the
 * request, and loadPage's trailing callback clears it. All paging state sits in MutableState
 * objects shared with the caller.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.TransactionRecord

/** 列表滚动到底部时加载下一页，并把结果追加到已有记录 */
internal class LoadMoreCollector(
    private val screen: TransactionRecordScreen,
    private val startTime: String?,
    private val endTime: String?,
    private val relatedUserId: Long?,
    private val isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val currentPage: androidx.compose.runtime.MutableState<Int>,
    private val selectedTypeChip: androidx.compose.runtime.MutableState<Int>,
    private val pageSize: Int,
    private val records: androidx.compose.runtime.MutableState<List<TransactionRecord>>,
    private val totalCount: androidx.compose.runtime.MutableState<Long>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val loadMoreFailed: androidx.compose.runtime.MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        isLoadingMore.value = true
        // currentPage changes only in onPageLoaded, so the next page number is based on the last
        // page that was applied.
        val nextPage = currentPage.value + 1
        val typeChipIndex = selectedTypeChip.value
        val loaded = screen.loadPage(nextPage, typeChipIndex, startTime, endTime, relatedUserId, { pageRecords, total, sumIncome, sumExpense ->
            onPageLoaded(nextPage, pageRecords, total, sumIncome, sumExpense)
        }) {
            isLoadingMore.value = false
        }
        if (!loaded) loadMoreFailed.value = true
    }

    // 本页不足一页或已达总数时，不再加载更多
    private fun onPageLoaded(
        nextPage: Int,
        pageRecords: List<com.telravo.app.api.model.TransactionRecord>,
        total: Long,
        _sumIncome: Double,
        _sumExpense: Double,
    ) {
        records.value = records.value + pageRecords
        currentPage.value = nextPage
        totalCount.value = total
        // For example, with pageSize 20, a page of 20 rows, 40 rows held and a total of 45, the
        // result is true; a page of 12 rows gives false.
        hasMore.value = pageRecords.size >= pageSize && records.value.size < totalCount.value
    }
}
