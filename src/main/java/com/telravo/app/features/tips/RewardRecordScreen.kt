/*
 * Shows a paged list of reward records for one group, fetched from WalletApi 20 at a time, with a
 * collapsible filter for record ID and time range. Compose state inside Content holds the loaded
 * records, the page counter, the total and the filter inputs. Incrementing filterVersion restarts
 * the first-page load, and a scroll-derived flag near the end of the list appends the next page.
 * loadPage wraps the API call and reports through callbacks: any exception becomes an empty page,
 * and onFinally always runs so the matching loading flag clears. Edits to the filter inputs change
 * no data until a handler bumps filterVersion.
 */
package com.telravo.app.features.tips

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.RewardRecord
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap

class RewardRecordScreen(private val groupId: String = "") : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val focusManager = LocalFocusManager.current

        // Starts true so the spinner is shown on the first composition, before the first-page
        // effect has run.
        var isLoading by remember { mutableStateOf(true) }
        // The last page actually appended. Only the load-more success callback advances it, so the
        // next request is always currentPage + 1.
        var currentPage by remember { mutableStateOf(1) }
        var records by remember { mutableStateOf<List<RewardRecord>>(emptyList()) }
        var isLoadingMore by remember { mutableStateOf(false) }
        var total by remember { mutableStateOf(0L) }
        // Starts true so that scrolling can request page 2. Each successful load recomputes it
        // from the page size and the total.
        var hasMore by remember { mutableStateOf(true) }

        // 筛选状态
        var searchIdText by remember { mutableStateOf("") }
        var timePreset by remember { mutableStateOf(TimePreset.ALL) }
        var startTime by remember { mutableStateOf("") }
        var endTime by remember { mutableStateOf("") }
        // Key of the first-page effect. Each increment cancels any running first load and starts
        // again from page 1 with the current filter values. Typing into the ID or date fields
        // alone never reloads.
        var filterVersion by remember { mutableStateOf(0) }
        var filterExpanded by remember { mutableStateOf(false) }

        val listState = rememberLazyListState()

        // 将 TimePreset 转为实际时间范围
        val (resolvedStart, resolvedEnd) = remember(timePreset, startTime, endTime) {
            computeTimeRange(timePreset, startTime, endTime)
        }

        // The API expects the group id without its "sg_" prefix
        val bizGroupId = groupId.removePrefix("sg_")

        // 滚动到底部自动加载
        val shouldLoadMore by remember {
            // Recomputes when the layout or any read flag changes, and the effect keyed on it only
            // reacts when the Boolean flips. With 20 records and no footer, totalItemsCount is 20,
            // so the last visible index must reach 17. Footer items also count toward
            // totalItemsCount.
            derivedStateOf {
                val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                val lastIndex = lastVisibleItem?.index ?: 0
                lastIndex >= listState.layoutInfo.totalItemsCount - 3 && hasMore && !isLoading && !isLoadingMore
            }
        }

        // 加载第一页
        LaunchedEffect(filterVersion) {
            // Clearing records and raising isLoading here switches the UI to the spinner and
            // blocks shouldLoadMore until the new first page arrives.
            isLoading = true
            currentPage = 1
            records = emptyList()
            loadPage(
                groupId = bizGroupId,
                page = 1,
                recordId = searchIdText,
                startTime = resolvedStart,
                endTime = resolvedEnd,
                onSuccess = { list, t ->
                    records = list
                    total = t
                    hasMore = list.size >= 20 && records.size < total
                },
                onFinally = { isLoading = false }
            )
        }

        // 加载更多
        LaunchedEffect(shouldLoadMore) {
            if (shouldLoadMore) {
                isLoadingMore = true
                // Computed before the call so that a page is counted only once its onSuccess runs.
                // A failed request arrives as an empty list with total 0, which sets hasMore to
                // false and ends paging.
                val nextPage = currentPage + 1
                loadPage(
                    groupId = bizGroupId,
                    page = nextPage,
                    recordId = searchIdText,
                    startTime = resolvedStart,
                    endTime = resolvedEnd,
                    onSuccess = { list, t ->
                        records = records + list
                        total = t
                        currentPage = nextPage
                        hasMore = list.size >= 20 && records.size < total
                    },
                    onFinally = { isLoadingMore = false }
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager), contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // ── 顶部栏 ──────────────────────────────────────────────────────
                RecordHeader(total = total.toInt())

                // ── 可折叠筛选区 ────────────────────────────────────────────────
                FilterBar(
                    expanded = filterExpanded,
                    presetLabel = timePreset.label,
                    hasSearchText = searchIdText.isNotEmpty(),
                    onToggle = { filterExpanded = !filterExpanded },
                )
                AnimatedVisibility(
                    visible = filterExpanded,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(200), initialAlpha = 0f),
                    exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(150), targetAlpha = 0f)
                ) {
                    Column {
                        Spacer(modifier = Modifier.height(4.dp))
                        // ── 记录ID搜索 ─────────────────────────────────────────────
                        FilterSectionLabel("记录ID")
                        Spacer(modifier = Modifier.height(6.dp))
                        IdSearchRow(
                            searchText = searchIdText,
                            onSearchChange = { searchIdText = it },
                            onClear = { searchIdText = ""; filterVersion++ },
                            onSearch = { filterVersion++ }
                        )
                        Spacer(modifier = Modifier.height(12.dp))

                        // ── 时间范围 ───────────────────────────────────────────────
                        FilterSectionLabel("时间范围")
                        Spacer(modifier = Modifier.height(6.dp))
                        TimePresetRow(
                            current = timePreset,
                            onSelect = { preset ->
                                timePreset = preset
                                if (preset != TimePreset.CUSTOM) {
                                    startTime = ""; endTime = ""
                                    filterVersion++
                                }
                            },
                        )
                        if (timePreset == TimePreset.CUSTOM) {
                            Spacer(modifier = Modifier.height(8.dp))
                            CustomDateRangeRow(
                                startTime = startTime, endTime = endTime,
                                onStartChange = { startTime = it },
                                onEndChange = { endTime = it },
                                onApply = { filterVersion++ },
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // ── 列表区 ──────────────────────────────────────────────────────
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = RewardRose,
                        )
                    }
                } else if (records.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center
                    ) { EmptyState() }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Items are keyed by record id so existing cards keep their identity when
                        // pages are appended. LazyColumn requires each key to be unique across all
                        // loaded pages.
                        items(items = records, key = { it.id }) { record ->
                            RewardRecordCard(record = record)
                        }

                        // This footer and the one below add items to totalItemsCount, which feeds
                        // the threshold in shouldLoadMore.
                        if (isLoadingMore) {
                            item {
                                loadingMoreFooter()
                            }
                        }

                        if (!hasMore && records.isNotEmpty()) {
                            item {
                                noMoreFooter()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs one page request and routes the outcome to the caller's state through callbacks
     * instead of returning it. onSuccess runs on both success and failure, and onFinally runs last
     * in every case.
     */
    private suspend fun loadPage(
        groupId: String,
        page: Int,
        recordId: String,
        startTime: String,
        endTime: String,
        onSuccess: (List<RewardRecord>, Long) -> Unit,
        onFinally: () -> Unit,
    ) {
        try {
            // The page size of 20 here must match the 20 in both hasMore checks. A blank ID is
            // sent as null. A null result is reported as an empty list with total 0.
            val result = WalletApi.getRewardRecords(groupId, recordId.takeIf { it.isNotBlank() }, startTime, endTime, page, 20, false)
            onSuccess(result?.list ?: emptyList(), result?.total ?: 0L)
        } catch (e: Exception) {
            onSuccess(emptyList(), 0L)
        } finally { onFinally() }
    }
}
