/*
 * Shows a paged, filterable list of wallet transaction records under a fixed summary header of
 * count, income and expense. Content keeps all screen state in remembered Compose state. Filter
 * controls change that state and bump filterRefresh, which restarts two effects: one resets and
 * loads page 1, the other watches the scroll position and appends later pages. Both effects go
 * through loadPage, which calls WalletApi.getRecords, reports results through callbacks, and
 * returns false on a null response or a non-cancellation exception. The filter values each request
 * uses are fixed when the effects restart, so edits reach the server only after the next refresh.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.TransactionRecord
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import kotlinx.coroutines.CancellationException

/**
 * 交易记录页面（Screen 入口）。
 */
class TransactionRecordScreen : Screen {

    /**
     * Builds the whole screen. All state below is remembered for this composition only, so leaving
     * the screen drops loaded pages and filters. Filter callbacks increment filterRefresh, the two
     * LaunchedEffects keyed on it restart, and the branch that is drawn (spinner, empty or failure
     * text, or list) follows isLoading, records and firstPageFailed.
     */
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current

        // ================= 状态 =================
        var records by remember { mutableStateOf<List<TransactionRecord>>(emptyList()) }
        // Starts true so the first frame shows the spinner rather than an empty state before page
        // 1 has been requested.
        var isLoading by remember { mutableStateOf(true) }
        var isLoadingMore by remember { mutableStateOf(false) }
        // Last page appended successfully. The next request asks for currentPage + 1, and this
        // only advances on success, so a failed page is asked for again on retry.
        var currentPage by remember { mutableStateOf(1) }
        // Server total taken from the first page only. Later pages ignore their own total, and
        // hasMore compares the merged list size against this value.
        var totalCount by remember { mutableStateOf(0L) }
        var hasMore by remember { mutableStateOf(true) }
        // Stops automatic paging after an append failure until the retry footer is tapped, which
        // clears it.
        var loadMoreFailed by remember { mutableStateOf(false) }
        // Set only when page 1 fails, so an empty list can show a retry prompt instead of
        // EmptyState.
        var firstPageFailed by remember { mutableStateOf(false) }
        var summaryIncome by remember { mutableStateOf(0.0) }
        var summaryExpense by remember { mutableStateOf(0.0) }

        // 筛选状态
        var selectedTypeChip by remember { mutableStateOf(0) }  // typeFilterChips 下标
        var timePreset by remember { mutableStateOf(LogTimePreset.ALL) }
        var customStart by remember { mutableStateOf("") }
        var customEnd by remember { mutableStateOf("") }
        // Raw text of the user filter. It is only parsed into relatedUserId, and only submit or
        // clear triggers a reload.
        var userQuery by remember { mutableStateOf("") }
        // Counter used purely as an effect key. Any increment, even with identical filters, reruns
        // the first-page load and restarts the paging collector.
        var filterRefresh by remember { mutableStateOf(0) } // 触发首页重新加载
        var showFilter by remember { mutableStateOf(false) } // 过滤栏折叠状态
        var showDatePicker by remember { mutableStateOf(false) }

        // 日期选择器状态
        var pickerTarget by remember { mutableIntStateOf(0) } // 0=开始 1=结束
        // These defaults are overwritten from the current custom date each time a date field is
        // tapped, so they only matter before that.
        var pickerYear by remember { mutableIntStateOf(2025) }
        var pickerMonth by remember { mutableIntStateOf(1) }
        var pickerDay by remember { mutableIntStateOf(1) }

        val listState = rememberLazyListState()
        // Must match the page size hard-coded in loadPage, because hasMore treats a page shorter
        // than this as the last one.
        val pageSize = 20

        // 时间范围计算
        val (startTime, endTime) = remember(timePreset, customStart, customEnd) {
            // Recomputed only when the preset or either custom string changes. The effects read
            // the resulting pair when they launch.
            computeTimeRange(timePreset, customStart, customEnd)
        }
        // Empty or non-numeric input gives null, so such text sends no user filter instead of
        // failing.
        val relatedUserId = userQuery.toLongOrNull()

        // 是否需要继续加载下一页
        val shouldLoadMore by remember {
            // derivedStateOf changes only when the boolean result flips, so ordinary scrolling
            // does not re-emit. Because the loading and failure flags are included, the value
            // drops to false while a page loads and rises again afterwards if the user is still
            // near the end.
            derivedStateOf {
                val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // With no visible items this falls back to index 0, which meets the threshold
                // against an empty list; hasMore and the loading flags then decide.
                val lastIndex = lastVisible?.index ?: 0
                val totalItems = listState.layoutInfo.totalItemsCount
                // True within the last three items, and footer rows count in totalItemsCount.
                // Example: 20 records with hasMore true make 20 items, so index 17 becoming
                // visible triggers page 2.
                lastIndex >= totalItems - 3 && hasMore && !isLoading && !isLoadingMore && !loadMoreFailed
            }
        }

        // 首页加载（filterRefresh 变化时触发）
        LaunchedEffect(filterRefresh) {
            // Everything is reset before the request so stale records and error flags from the
            // previous filter are not shown.
            isLoading = true
            currentPage = 1
            loadMoreFailed = false
            firstPageFailed = false
            records = emptyList()
            // startTime, endTime and relatedUserId are values captured from the composition that
            // launched this effect, so later edits do not reach this request. In onSuccess, 20
            // records of total 45 set hasMore true; 12 of 12 or 20 of 20 set it false.
            val ok = loadPage(
                page = 1,
                chipIndex = selectedTypeChip,
                startTime = startTime,
                endTime = endTime,
                relatedUserId = relatedUserId,
                onSuccess = { recs, total, inc, exp ->
                    records = recs
                    totalCount = total
                    summaryIncome = inc
                    summaryExpense = exp
                    hasMore = recs.size >= pageSize && recs.size < total
                },
                onFinally = { isLoading = false },
            )
            // Reached only for a null response or a swallowed exception. Cancellation is rethrown
            // by loadPage, so a superseded load never marks failure. Zeroing the summary keeps the
            // header from showing the previous filter's numbers, and hasMore false keeps the
            // paging collector idle.
            if (!ok) {
                totalCount = 0L
                summaryIncome = 0.0
                summaryExpense = 0.0
                hasMore = false
                firstPageFailed = true
            }
        }

        // 懒加载下一页
        LaunchedEffect(filterRefresh) {
            // snapshotFlow emits the current value and then each change. Because this collector
            // restarts with filterRefresh, paging for an old filter is cancelled together with its
            // in-flight request.
            snapshotFlow { shouldLoadMore }.collect { load ->
                if (!load) return@collect
                // Setting this flag turns shouldLoadMore false, so a second request for the same
                // page cannot start while this one runs.
                isLoadingMore = true
                val nextPage = currentPage + 1
                // Merged records are de-duplicated by id, so LazyColumn keys stay unique. With
                // total 45, page 2 returning 20 leaves 40 < 45, so hasMore stays true. Page 3
                // returning 5 sets it false because 5 < 20.
                val ok = loadPage(
                    page = nextPage,
                    chipIndex = selectedTypeChip,
                    startTime = startTime,
                    endTime = endTime,
                    relatedUserId = relatedUserId,
                    onSuccess = { recs, _, _, _ ->
                        records = (records + recs).distinctBy { it.id }
                        currentPage = nextPage
                        hasMore = recs.size >= pageSize && records.size < totalCount
                    },
                    onFinally = { isLoadingMore = false },
                )
                // A failure leaves currentPage unchanged, so retry asks for the same page.
                if (!ok) loadMoreFailed = true
            }
        }

        // ================= UI =================
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
        ) {
            // The header and filter bar stay at the top, and only the content area below takes the
            // remaining height through weight.
            Column(modifier = Modifier.fillMaxSize()) {
                // ============ 顶部统计头部（固定）============
                RecordHeader(
                    total = totalCount.toInt(),
                    income = summaryIncome,
                    expense = summaryExpense,
                    loading = isLoading,
                )

                // ============ 筛选折叠栏（紧凑一行）============
                FilterBar(
                    expanded = showFilter,
                    typeLabel = typeFilterChips[selectedTypeChip].label,
                    timeLabel = timePreset.label,
                    hasUser = userQuery.isNotEmpty(),
                    onToggle = { showFilter = !showFilter },
                )

                // ============ 筛选面板（展开区域）============
                AnimatedVisibility(
                    visible = showFilter,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(200)),
                    exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(150)),
                ) {
                    // Chips and time presets reload at once. Custom dates and the user field wait
                    // for an explicit apply or submit.
                    Column {
                        Spacer(Modifier.height(4.dp))

                        // 1) 交易类型 chips
                        FilterSectionLabel("交易类型")
                        Spacer(Modifier.height(6.dp))
                        // The chosen index also selects the label in the filter bar and the action
                        // types in loadPage.
                        FilterChipRow(
                            chips = typeFilterChips,
                            selectedIndex = selectedTypeChip,
                            onSelect = { idx ->
                                selectedTypeChip = idx
                                filterRefresh++ // 触发重新加载
                            },
                        )

                        Spacer(Modifier.height(12.dp))

                        // 2) 时间范围
                        FilterSectionLabel("时间范围")
                        Spacer(Modifier.height(6.dp))
                        // A non-custom preset clears the custom dates and reloads. CUSTOM only
                        // reveals the date row and keeps the current data until apply.
                        TimePresetRow(
                            selected = timePreset,
                            onSelect = { preset ->
                                timePreset = preset
                                if (preset != LogTimePreset.CUSTOM) {
                                    customStart = ""
                                    customEnd = ""
                                    filterRefresh++ // 预设时间变了也重新加载
                                }
                            },
                        )
                        // 自定义日期选择
                        if (timePreset == LogTimePreset.CUSTOM) {
                            Spacer(Modifier.height(8.dp))
                            // Each tap fills the picker from the parsed current value (first,
                            // second and third as year, month and day) and records which field the
                            // dialog writes back.
                            CustomDateRangeRow(
                                startDate = customStart,
                                endDate = customEnd,
                                onStartClick = {
                                    pickerTarget = 0
                                    val parts = parseRechargeDate(customStart)
                                    pickerYear = parts.first
                                    pickerMonth = parts.second
                                    pickerDay = parts.third
                                    showDatePicker = true
                                },
                                onEndClick = {
                                    pickerTarget = 1
                                    val parts = parseRechargeDate(customEnd)
                                    pickerYear = parts.first
                                    pickerMonth = parts.second
                                    pickerDay = parts.third
                                    showDatePicker = true
                                },
                                onApply = { filterRefresh++ },
                            )
                        }

                        Spacer(Modifier.height(12.dp))

                        // 3) 按用户查询
                        FilterSectionLabel("按对象")
                        Spacer(Modifier.height(6.dp))
                        // Typing only changes the text. Clearing empties it and reloads, and
                        // submitting reloads with the parsed id.
                        UserFilterRow(
                            query = userQuery,
                            onQueryChange = { userQuery = it },
                            onClear = {
                                userQuery = ""
                                filterRefresh++
                            },
                            onSubmit = {
                                filterRefresh++
                            },
                        )

                        Spacer(Modifier.height(8.dp))
                    }
                }

                // 日期选择弹窗：确认后写回开始或结束日期
                if (showDatePicker) {
                    // Confirm builds a year-MM-DD string with two-digit month and day, so month 3
                    // and day 7 become "03" and "07". It does not reload; the custom row's apply
                    // does that.
                    RechargeDatePickerDialog(
                        pickerYear,
                        pickerMonth,
                        pickerDay,
                        { showDatePicker = false },
                    ) { year, month, day ->
                        val date = "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
                        // pickerTarget, set by the tapped field, decides whether start or end is
                        // replaced.
                        if (pickerTarget == 0) {
                            customStart = date
                        } else {
                            customEnd = date
                        }
                        showDatePicker = false
                    }
                }

                Spacer(Modifier.height(12.dp))

                // ====== 内容区：加载中 / 空状态 / 列表 ======
                when {
                    // Checked first, so every reload shows the spinner rather than the previous
                    // list.
                    isLoading -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = Color(0xFF4A8FEF),
                            )
                        }
                    }
                    // After loading, an empty list means either a first-page failure or a
                    // genuinely empty result.
                    records.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Tapping bumps filterRefresh, which reruns the full first-page load
                            // with the current filters.
                            if (firstPageFailed) {
                                Text(
                                    text = "加载失败，点击重试",
                                    color = FilterChipSelectedBg,
                                    fontSize = 12.sp,
                                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                        filterRefresh++
                                    },
                                )
                            } else {
                                EmptyState()
                            }
                        }
                    }
                    else -> {
                        // Uses the remembered listState so shouldLoadMore measures this list's
                        // layout.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keyed by id, which the paging merge keeps unique.
                            items(
                                records,
                                key = { it.id },
                            ) { record ->
                                TransactionRecordItem(record = record)
                            }

                            // 加载更多中
                            if (isLoadingMore) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 12.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            color = Color(0xFF4A8FEF),
                                            strokeWidth = 2.dp,
                                        )
                                    }
                                }
                            }

                            // 加载失败提示（可点击重试）
                            if (loadMoreFailed) {
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 16.dp)
                                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                                // Clearing the flag is enough to retry.
                                                // shouldLoadMore re-evaluates, and if the end is
                                                // still visible the collector requests the same next
                                                // page again.
                                                loadMoreFailed = false
                                            },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = "加载失败，点击重试",
                                            color = FilterChipSelectedBg,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }

                            // 已无更多数据
                            if (!hasMore && records.isNotEmpty()) {
                                // Shown only when paging has ended with data present; after a
                                // first-page failure records is empty and this branch is not
                                // reached.
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 12.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = "没有更多了",
                                            color = Color(0xFF999999),
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    // ================== 内部工具 ==================

    internal suspend fun loadPage(
        page: Int,
        chipIndex: Int,
        startTime: String?,
        endTime: String?,
        relatedUserId: Long?,
        onSuccess: (List<TransactionRecord>, Long, Double, Double) -> Unit,
        onFinally: () -> Unit,
    ): Boolean {
        // Runs one page request. onSuccess receives the list, total, total income and total
        // expense, and the return value is true only when onSuccess ran.
        return try {
            // An out-of-range chip index gives null instead of throwing, so no type filter is
            // sent.
            val chip = typeFilterChips.getOrNull(chipIndex)
            // An empty actionTypes list is sent as null.
            val types = chip?.actionTypes?.takeIf { it.isNotEmpty() }
            // Page size is fixed at 20 here and must match pageSize in Content.
            val data = WalletApi.getRecords(
                actionTypes = types,
                startTime = startTime,
                endTime = endTime,
                relatedUserId = relatedUserId,
                page = page,
                pageSize = 20,
                false,
            )
            if (data != null) {
                onSuccess(data.list, data.total, data.totalIncome, data.totalExpense)
                true
            } else false
        } catch (e: CancellationException) {
            // Rethrown so a cancelled effect stops instead of being reported as a failed load.
            throw e
        } catch (_: Exception) {
            // Any other exception is swallowed and reported as false, which leads the caller to
            // its retry prompt.
            false
        } finally {
            // Runs on success, failure and cancellation alike, so the caller's loading flag is
            // always cleared.
            onFinally()
        }
    }
}
