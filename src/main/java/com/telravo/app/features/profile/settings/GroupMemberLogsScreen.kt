/*
 * Shows a group's member-change log as an infinitely scrolling list that can be filtered by change
 * type and time range. All state lives in remembered Compose state inside Content. A
 * LaunchedEffect keyed only on refreshKey reloads page 1 whenever a filter choice is committed. A
 * derivedStateOf watches the scroll position and drives a second effect that appends the next
 * page. Both effects go through loadPage, which fetches pages of 20 and reports back through
 * callbacks, so failures and real results update state the same way.
 */
package com.telravo.app.features.profile.settings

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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.GroupMemberLogItem
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap

/**
 * 群聊成员变动记录页面
 *
 * 支持按变更类型和时间范围筛选。
 */
class GroupMemberLogsScreen(private val groupId: String) : Screen {
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current

        // ── 数据状态 ──────────────────────────────────────
        var logs by remember { mutableStateOf<List<GroupMemberLogItem>>(emptyList()) }
        // Starts true so the first frame shows the spinner before the load effect has run.
        var isLoading by remember { mutableStateOf(true) }
        var isLoadingMore by remember { mutableStateOf(false) }
        // Holds the last page that was appended. The next request is always currentPage + 1, and
        // it is reset to 1 on every reload.
        var currentPage by remember { mutableStateOf(1) }
        var totalCount by remember { mutableStateOf(0) }
        var hasMore by remember { mutableStateOf(true) }

        // ── 筛选状态 ──────────────────────────────────────
        var changeTypeIndex by remember { mutableStateOf(0) }
        var preset by remember { mutableStateOf(LogTimePreset.ALL) }
        // The custom start and end strings only matter for the CUSTOM preset. Picking any other
        // preset clears both of them.
        var startTime by remember { mutableStateOf("") }
        var endTime by remember { mutableStateOf("") }
        // The only key of the reload effect. Filters take effect only when this counter is bumped,
        // so typing custom dates alone does not reload the list.
        var refreshKey by remember { mutableStateOf(0) }
        var filterExpanded by remember { mutableStateOf(false) }

        // ── LazyColumn 滚动状态（用于无限滚动） ────────────
        val listState = rememberLazyListState()

        // ── 根据时间预设与自定义日期计算查询时间范围 ──────
        val (rangeStart, rangeEnd) = remember(preset, startTime, endTime) {
            // Recomputed only when the preset or the custom dates change. The result is passed
            // straight to the API as the query range.
            computeTimeRange(preset, startTime, endTime)
        }
        // Read on every composition. The effects therefore use the type that was current when they
        // were launched.
        val currentChangeType = changeTypeChips[changeTypeIndex].changeType

        // ── 首次加载与 refreshKey 变化时重新加载 ────────────
        LaunchedEffect(refreshKey) {
            // Resetting here makes the spinner replace the old rows immediately. It also keeps
            // stale results from a previous filter from showing under the new one.
            isLoading = true
            currentPage = 1
            logs = emptyList()
            loadPage(
                page = 1,
                changeType = currentChangeType,
                startTime = rangeStart,
                endTime = rangeEnd,
                onSuccess = { items, total ->
                    logs = items
                    totalCount = total
                    hasMore = items.size >= 20 && items.size < total
                },
                onFinally = { isLoading = false },
            )
        }

        // ── 无限滚动：检测到底部时加载下一页 ────────────────
        val reachedEnd by remember {
            // Reads the layout info and the load flags, so it re-evaluates on scroll and on flag
            // changes. Its boolean result only changes on a flip, which is what restarts the
            // effect below.
            derivedStateOf {
                val layoutInfo = listState.layoutInfo
                val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                val totalItems = layoutInfo.totalItemsCount
                // With no visible items this falls back to 0. An empty layout then counts as "at
                // the end" only when totalItems is 3 or less.
                val lastIndex = lastVisibleItem?.index ?: 0
                // 距离底部 3 个 item 以内且还有下一页时触发加载
                lastIndex >= totalItems - 3 && hasMore && !isLoading && !isLoadingMore
            }
        }

        // Keyed on the boolean, so the effect body runs again only when reachedEnd changes value.
        LaunchedEffect(reachedEnd) {
            if (reachedEnd) {
                // Set before the request, so the derived condition reads false while a page is in
                // flight.
                isLoadingMore = true
                // Example: after two pages, currentPage is 2 and this asks for page 3. currentPage
                // advances only inside onSuccess.
                val nextPage = currentPage + 1
                loadPage(
                    page = nextPage,
                    changeType = currentChangeType,
                    startTime = rangeStart,
                    endTime = rangeEnd,
                    onSuccess = { items, total ->
                        logs = logs + items
                        totalCount = total
                        currentPage = nextPage
                        hasMore = items.size >= 20 && logs.size < total
                    },
                    onFinally = { isLoadingMore = false },
                )
            }
        }

        // ── 页面 UI ──────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // ① 顶部标题栏
                LogHeader(totalCount = totalCount)

                // ② 变更类型 + 筛选栏（紧凑行）
                FilterBar(
                    expanded = filterExpanded,
                    selectedType = changeTypeChips[changeTypeIndex].label,
                    selectedTime = preset.label,
                    onExpandToggle = { filterExpanded = !filterExpanded },
                )

                // ③ 可折叠筛选面板
                AnimatedVisibility(
                    visible = filterExpanded,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(200)),
                    exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(150)),
                ) {
                    Column(modifier = Modifier) {
                        Spacer(modifier = Modifier.height(4.dp))

                        // 变更类型 Chip 行
                        FilterSectionLabel(text = "变更类型")
                        Spacer(modifier = Modifier.height(6.dp))
                        // Changing the type reloads at once, because the new index and the
                        // refreshKey bump land in the same callback. The effect therefore sees the
                        // new type.
                        ChangeTypeChipRow(
                            selectedIndex = changeTypeIndex,
                            onSelect = {
                                changeTypeIndex = it
                                refreshKey++
                            },
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // 时间范围 Chip 行
                        FilterSectionLabel(text = "时间范围")
                        Spacer(modifier = Modifier.height(6.dp))
                        TimePresetRow(
                            selected = preset,
                            onSelect = {
                                preset = it
                                if (it != LogTimePreset.CUSTOM) {
                                    startTime = ""
                                    endTime = ""
                                    refreshKey++
                                }
                            },
                        )

                        // 自定义日期选择器
                        if (preset == LogTimePreset.CUSTOM) {
                            Spacer(modifier = Modifier.height(8.dp))
                            // Dates are stored on every edit, which updates the remembered range.
                            // Loading only happens through onSearch.
                            CustomDateRangeRow(
                                startTime = startTime,
                                endTime = endTime,
                                onStartTimeChange = { startTime = it },
                                onEndTimeChange = { endTime = it },
                                onSearch = { refreshKey++ },
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // ④ 内容区域
                when {
                    // isLoading is checked first, so the list that is empty during a reload shows
                    // the spinner rather than the empty state.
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

                    // Also reached after a failed first load, because loadPage reports failures as
                    // an empty result with total 0.
                    logs.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center,
                        ) {
                            EmptyState()
                        }
                    }

                    else -> {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // logId must be unique across all loaded pages, since LazyColumn
                            // rejects duplicate keys.
                            items(
                                logs,
                                key = { it.logId },
                            ) { log ->
                                LogCard(log)
                            }

                            // 加载更多指示器
                            if (isLoadingMore) {
                                // This extra item is counted in totalItemsCount, so it shifts the
                                // "last 3 items" threshold used by reachedEnd.
                                item {
                                    LoadMoreIndicator()
                                }
                            }

                            // 已无更多数据提示
                            if (!hasMore && logs.isNotEmpty()) {
                                item {
                                    EndOfListFooter()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载指定页的数据；出错时按空结果处理。
     */
    private suspend fun loadPage(
        page: Int,
        changeType: Int?,
        startTime: String?,
        endTime: String?,
        onSuccess: (List<GroupMemberLogItem>, Int) -> Unit,
        onFinally: () -> Unit,
    ) {
        try {
            // pageSize 20 must match the literal 20 in both hasMore checks. Otherwise a full page
            // would be misread as the last one, or the reverse.
            val data = GroupApi.getMemberLogs(
                groupId = groupId,
                changeType = changeType,
                startTime = startTime,
                endTime = endTime,
                page = page,
                pageSize = 20,
            )
            // A null response is passed on as an empty list with total 0. As a result, hasMore
            // becomes false on the append path and the empty state appears on the first load.
            if (data != null) {
                onSuccess(data.list, data.total)
            } else {
                onSuccess(emptyList(), 0)
            }
        } catch (_: Exception) {
            // Any exception is swallowed and reported the same way as an empty page, so callers
            // never see an error.
            onSuccess(emptyList(), 0)
        } finally {
            // Runs after success, failure or cancellation, so the matching loading flag is always
            // cleared.
            onFinally()
        }
    }
}
