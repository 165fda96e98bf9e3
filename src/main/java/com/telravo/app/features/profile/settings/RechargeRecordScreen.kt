/*
 * Shows a two-tab, paginated history of recharge orders and withdraw records, with a summary
 * header, status and time-range filters, and infinite scroll. All list, paging and filter state
 * lives in remembered Compose state inside Content. Three effects drive loading: a tab change
 * resets and loads page 1, a bump of filterVersion reloads page 1, and scrolling near the end
 * appends the next page. loadRechargePage and loadWithdrawPage report back only through onSuccess
 * and onFinally callbacks. They turn a null response or a failed request into an empty page with
 * total 0, so callers get both callbacks unless the load is cancelled.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.RechargeOrderItem
import com.telravo.app.api.model.RechargeOrderListData
import com.telravo.app.api.model.WithdrawRecord
import com.telravo.app.api.model.WithdrawRecordListData
import com.telravo.app.core.theme.SettingsTheme
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.isActive
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter

/**
 * A Voyager Screen with no constructor arguments, so every piece of its state is created inside
 * Content with remember.
 */
class RechargeRecordScreen : Screen {

    @Composable
    override fun Content() {
        // ========== 状态 ==========
        var selectedTab by remember { mutableIntStateOf(0) } // 0=充值记录, 1=提现记录

        // 列表状态（两个Tab共用加载/分页状态）
        var orders by remember { mutableStateOf<List<RechargeOrderItem>>(emptyList()) }
        // Both lists are kept, but a tab change clears both, so only the list of the selected tab
        // ever holds data.
        var withdrawRecords by remember { mutableStateOf<List<WithdrawRecord>>(emptyList()) }
        // Starts true so the spinner shows until the first page of the initial tab has finished
        // loading.
        var isLoading by remember { mutableStateOf(true) }
        var isLoadingMore by remember { mutableStateOf(false) }
        // Last page merged into the list; load-more reads it to compute the next page and advances
        // it only inside onSuccess.
        var currentPage by remember { mutableStateOf(1) }
        // Server total for the current tab and filters; it is narrowed with toInt only when passed
        // to the header.
        var totalCount by remember { mutableStateOf(0L) }
        var hasMore by remember { mutableStateOf(true) }

        // Must match the page sizes hardcoded in the two loaders (15 and 20), since hasMore
        // compares the returned count with it. For example, a recharge page of 15 with total 40
        // keeps hasMore true, while a page of 10 makes it false.
        val pageSize = if (selectedTab == 0) 15 else 20

        // 统计汇总
        var summaryIncome by remember { mutableStateOf(0.0) }
        // The withdraw tab's total, written by loadRechargeStats (WalletApi.getStats).
        val summaryExpense = remember { mutableStateOf(0.0) }

        // 筛选状态
        var rechargeStatusIndex by remember { mutableStateOf(0) }
        // Together with customStart and customEnd, this feeds computeTimeRange; the resulting
        // timeStart and timeEnd go to both the list loaders and the summary query.
        var timePreset by remember { mutableStateOf(RechargeTimePreset.ALL) }
        // Custom dates hold the zero-padded year-month-day strings written by the date picker's
        // onConfirm, or "" after a non-custom preset is chosen.
        var customStart by remember { mutableStateOf("") }
        var customEnd by remember { mutableStateOf("") }
        var showFilters by remember { mutableStateOf(false) }

        // 筛选版本号
        var filterVersion by remember { mutableStateOf(0) }

        // Withdraw and recharge status selections are kept apart, so switching tabs does not carry
        // one tab's status filter into the other.
        var withdrawStatusIndex by remember { mutableStateOf(0) }

        // 日期选择器对话框
        var showDatePicker by remember { mutableStateOf(false) }
        // Decides whether the picker's confirmed date is written to customStart (0) or customEnd
        // (1).
        var datePickerTarget by remember { mutableIntStateOf(0) } // 0=开始, 1=结束
        // The picker fields are overwritten from parseRechargeDate just before the dialog opens,
        // so these initial values only seed state.
        var pickerYear by remember { mutableIntStateOf(2025) }
        var pickerMonth by remember { mutableIntStateOf(1) }
        var pickerDay by remember { mutableIntStateOf(1) }

        // A single list state serves the LazyColumn of both tabs and is also read by
        // shouldLoadMore.
        val lazyListState = rememberLazyListState()

        // ===== 计算时间范围 =====
        val (timeStart, timeEnd) = remember(timePreset, customStart, customEnd) {
            // This is recomputed only when the preset or a custom string changes. A new range
            // reruns the summary effect at once, but the list reloads only when filterVersion is
            // bumped.
            computeTimeRange(timePreset, customStart, customEnd)
        }

        // ========== Tab 切换 / 初始加载 ==========
        LaunchedEffect(selectedTab) {
            // Both lists and the paging state are reset before the request, so the old tab's rows
            // never flash under the new tab.
            isLoading = true; currentPage = 1; orders = emptyList(); withdrawRecords = emptyList()
            totalCount = 0L; hasMore = true
            if (selectedTab == 0) {
                // The status index and time range are read when the effect starts; because the
                // effect is keyed only on selectedTab, later filter changes reach it only through
                // filterVersion.
                loadRechargePage(
                    1, rechargeStatusIndex, timeStart, timeEnd,
                    onSuccess = { list, total ->
                        orders = list
                        totalCount = total
                        hasMore = list.size >= pageSize && list.size < total
                    },
                    onFinally = { if (isActive) isLoading = false }
                )
            } else {
                loadWithdrawPage(
                    1, withdrawStatusIndex, timeStart, timeEnd,
                    onSuccess = { list, total ->
                        withdrawRecords = list
                        totalCount = total
                        hasMore = list.size >= pageSize && list.size < total
                    },
                    onFinally = { if (isActive) isLoading = false }
                )
            }
        }

        // ========== 筛选变化后刷新对应Tab数据 ==========
        LaunchedEffect(filterVersion) {
            // Version 0 means no filter has changed yet; skipping it avoids a duplicate page-1
            // load alongside the tab effect on first composition.
            if (filterVersion == 0) return@LaunchedEffect
            // totalCount and hasMore are not reset here, because the loaders call onSuccess even
            // on failure, which overwrites both.
            isLoading = true; currentPage = 1
            if (selectedTab == 0) {
                orders = emptyList()
                loadRechargePage(
                    1, rechargeStatusIndex, timeStart, timeEnd,
                    onSuccess = { list, total ->
                        orders = list
                        totalCount = total
                        hasMore = list.size >= pageSize && list.size < total
                    },
                    onFinally = { if (isActive) isLoading = false }
                )
            } else {
                withdrawRecords = emptyList()
                loadWithdrawPage(
                    1, withdrawStatusIndex, timeStart, timeEnd,
                    onSuccess = { list, total ->
                        withdrawRecords = list
                        totalCount = total
                        hasMore = list.size >= pageSize && list.size < total
                    },
                    onFinally = { if (isActive) isLoading = false }
                )
            }
        }

        // ========== 滚动加载更多（根据当前Tab） ==========
        val shouldLoadMore by remember {
            // The value is recomputed whenever the layout info or the read flags change. It is
            // true once the last visible index is within three of the item count, which includes
            // footer items. For example, with 15 items, a last visible index of 12 gives 12 >= 12.
            derivedStateOf {
                val li = lazyListState.layoutInfo
                val last = li.visibleItemsInfo.lastOrNull()?.index ?: 0
                last >= li.totalItemsCount - 3 && hasMore && !isLoading && !isLoadingMore
            }
        }
        // Restarted on a tab or filter change only, so the flags and the footer that shouldLoadMore
        // reads never cancel a page in flight. Each false-to-true edge fetches the next page; if
        // the list is still near its end after a page is merged, the following page is fetched.
        LaunchedEffect(selectedTab, filterVersion) {
            snapshotFlow { shouldLoadMore }.filter { it }.collect {
                isLoadingMore = true
                // A failed fetch comes back as an empty list, so currentPage still advances but
                // hasMore becomes false (0 is below pageSize), which stops further paging.
                val nextPage = currentPage + 1
                if (selectedTab == 0) {
                    // On this path hasMore compares the accumulated list size, not the page size,
                    // with the total.
                    loadRechargePage(
                        nextPage, rechargeStatusIndex, timeStart, timeEnd,
                        onSuccess = { list, total ->
                            orders = (orders + list).distinctBy { it.id }
                            currentPage = nextPage
                            hasMore = list.size >= pageSize && orders.size < total
                        },
                        onFinally = { isLoadingMore = false }
                    )
                } else {
                    loadWithdrawPage(
                        nextPage, withdrawStatusIndex, timeStart, timeEnd,
                        onSuccess = { list, total ->
                            withdrawRecords = (withdrawRecords + list).distinctBy { it.id }
                            currentPage = nextPage
                            hasMore = list.size >= pageSize && withdrawRecords.size < total
                        },
                        onFinally = { isLoadingMore = false }
                    )
                }
            }
        }

        // ========== 加载统计汇总 ==========
        LaunchedEffect(selectedTab, timeStart, timeEnd) {
            // This effect reruns on a tab switch and whenever the computed range changes,
            // independently of the list loads.
            if (selectedTab == 0) {
                // 充值统计
                try {
                    // Only orders with the paid status are summed into the header amount.
                    val statuses = listOf(RECHARGE_ORDER_STATUS_PAID)
                    val result = WalletApi.getRechargeOrdersSummary(timeStart, timeEnd, statuses)
                    // A null data field or a swallowed exception leaves the previous summaryIncome
                    // on screen.
                    result.data?.let { summaryIncome = it.totalAmount }
                } catch (_: Exception) {}
            } else {
                // 提现统计
                loadRechargeStats(timeStart.orEmpty(), timeEnd.orEmpty(), mutableStateOf(0.0), summaryExpense)
            }
        }

        // ══════════════════════════════════════════════════
        // 主内容区
        // ══════════════════════════════════════════════════
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {

                // ── 顶部Header（标题统计） ──
                RechargeHeader(
                    totalCount = totalCount.toInt(),
                    totalAmount = if (selectedTab == 0) summaryIncome else summaryExpense.value,
                    isLoading = isLoading,
                    selectedTab = selectedTab
                )

                Spacer(Modifier.height(8.dp))

                // ── Tab 切换行 ──
                RecordTabRow(
                    selectedTab = selectedTab,
                    onTabChange = { selectedTab = it }
                )

                Spacer(Modifier.height(8.dp))

                // ── 筛选标签行 ──
                val statusLabel = if (selectedTab == 0) {
                    // Labels are looked up by index in the chip lists; the indices only come from
                    // the chip rows' onSelect, which take them from those same lists.
                    statusFilterChips[rechargeStatusIndex].label
                } else {
                    withdrawStatusFilterChips[withdrawStatusIndex].label
                }
                RechargeFilterBar(
                    showFilters = showFilters,
                    statusLabel = statusLabel,
                    timePresetLabel = timePreset.label,
                    onToggle = { showFilters = !showFilters }
                )

                // ── 筛选区（动画展开） ──
                AnimatedVisibility(
                    visible = showFilters,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(200)),
                    exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(150))
                ) {
                    Column {
                        Spacer(Modifier.height(4.dp))

                        // Selecting a chip both stores the index and bumps filterVersion, so the
                        // current tab reloads from page 1 right away.
                        if (selectedTab == 0) {
                            // 充值状态筛选
                            FilterSectionLabel("订单状态")
                            Spacer(Modifier.height(6.dp))
                            StatusFilterChipRow(
                                chips = statusFilterChips,
                                selectedIndex = rechargeStatusIndex,
                                onSelect = { rechargeStatusIndex = it; filterVersion++ }
                            )
                        } else {
                            // 提现状态筛选
                            FilterSectionLabel("审核状态")
                            Spacer(Modifier.height(6.dp))
                            WithdrawStatusFilterChipRow(
                                chips = withdrawStatusFilterChips,
                                selectedIndex = withdrawStatusIndex,
                                onSelect = { withdrawStatusIndex = it; filterVersion++ }
                            )
                        }

                        Spacer(Modifier.height(12.dp))

                        // 时间范围筛选
                        FilterSectionLabel("时间范围")
                        Spacer(Modifier.height(6.dp))
                        // A non-custom preset clears the custom dates and reloads immediately.
                        // CUSTOM only reveals the date row, and the reload waits for onApply.
                        RechargeTimePresetRow(
                            selected = timePreset,
                            onSelect = { preset ->
                                timePreset = preset
                                if (preset != RechargeTimePreset.CUSTOM) {
                                    customStart = ""; customEnd = ""; filterVersion++
                                }
                            }
                        )

                        if (timePreset == RechargeTimePreset.CUSTOM) {
                            Spacer(Modifier.height(8.dp))
                            // The picker callbacks only edit customStart and customEnd; no list
                            // request is made until onApply bumps filterVersion.
                            CustomDateRangeRow(
                                startDate = customStart,
                                endDate = customEnd,
                                onStartClick = {
                                    datePickerTarget = 0
                                    val parts = parseRechargeDate(customStart)
                                    pickerYear = parts.first; pickerMonth = parts.second; pickerDay = parts.third
                                    showDatePicker = true
                                },
                                onEndClick = {
                                    datePickerTarget = 1
                                    val parts = parseRechargeDate(customEnd)
                                    pickerYear = parts.first; pickerMonth = parts.second; pickerDay = parts.third
                                    showDatePicker = true
                                },
                                onApply = { filterVersion++ }
                            )
                        }

                        Spacer(Modifier.height(8.dp))
                    }
                }

                // ── 日期选择器对话框 ──
                if (showDatePicker) {
                    // onConfirm zero-pads month and day, so 2025, 3, 7 becomes "2025-03-07" and is
                    // stored in the field chosen by datePickerTarget.
                    RechargeDatePickerDialog(
                        initialYear = pickerYear, initialMonth = pickerMonth, initialDay = pickerDay,
                        onDismiss = { showDatePicker = false },
                        onConfirm = { y, m, d ->
                            val dateStr = "$y-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
                            if (datePickerTarget == 0) customStart = dateStr else customEnd = dateStr
                            showDatePicker = false
                        }
                    )
                }

                Spacer(Modifier.height(12.dp))

                // ── 列表区 / 加载中 / 空状态 ──
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = Color(0xFF4A8FEF)
                        )
                    }
                } else if (selectedTab == 0 && orders.isEmpty() || selectedTab == 1 && withdrawRecords.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        WithdrawEmptyState(selectedTab = selectedTab)
                    }
                } else {
                    // Rows are keyed by id, and LazyColumn requires those keys to be unique within
                    // the merged pages of a tab.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        state = lazyListState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        if (selectedTab == 0) {
                            items(orders, key = { it.id }) { order ->
                                RechargeOrderRow(order)
                            }
                        } else {
                            items(withdrawRecords, key = { it.id }) { record ->
                                WithdrawRecordRow(record)
                            }
                        }
                        // This footer adds an item to totalItemsCount, which shouldLoadMore reads.
                        if (isLoadingMore) {
                            item { LoadingMoreFooter() }
                        }
                        val isEmpty = if (selectedTab == 0) orders.isEmpty() else withdrawRecords.isEmpty()
                        // The end-of-list footer appears only after paging has stopped and at
                        // least one row exists.
                        if (!hasMore && !isEmpty) {
                            item { NoMoreFooter() }
                        }
                    }
                }
            }
        }
    }

    // ========== 加载充值数据 ==========
    private suspend fun loadRechargePage(
        page: Int,
        statusIndex: Int,
        startDate: String?,
        endDate: String?,
        onSuccess: (List<RechargeOrderItem>, Long) -> Unit,
        onFinally: () -> Unit
    ) {
        try {
            // A blank chip key is sent as a null status, so that chip asks the server for orders
            // in every status.
            val status = statusFilterChips.getOrNull(statusIndex)?.key
                ?.takeIf { it.isNotBlank() }
            // Page size 15 is hardcoded here and mirrored by pageSize in Content.
            val pageData: RechargeOrderListData? = WalletApi.getRechargeOrders(
                page, 15, startDate, endDate, status, false
            )
            // A null response is reported as an empty page with total 0, the same as a failure.
            if (pageData != null) {
                onSuccess(pageData.list, pageData.total)
            } else {
                onSuccess(emptyList(), 0L)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Failures other than cancellation are swallowed and surface as an empty page; the
            // finally block then clears whichever loading flag the caller passed in.
            onSuccess(emptyList(), 0L)
        } finally {
            onFinally()
        }
    }

    // ========== 加载提现数据 ==========
    private suspend fun loadWithdrawPage(
        page: Int,
        statusIndex: Int,
        startDate: String?,
        endDate: String?,
        onSuccess: (List<WithdrawRecord>, Long) -> Unit,
        onFinally: () -> Unit
    ) {
        try {
            // Unlike the recharge loader, the withdraw key is passed through without a blank
            // check.
            val status = withdrawStatusFilterChips.getOrNull(statusIndex)?.key
            // Page size 20 is hardcoded here and mirrored by pageSize; the status comes before the
            // dates in this call's argument order.
            val pageData: WithdrawRecordListData? = WalletApi.getWithdrawListPaginated(
                page, 20, status, startDate, endDate, false
            )
            if (pageData != null) {
                onSuccess(pageData.list, pageData.total)
            } else {
                onSuccess(emptyList(), 0L)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            onSuccess(emptyList(), 0L)
        } finally {
            onFinally()
        }
    }

}
