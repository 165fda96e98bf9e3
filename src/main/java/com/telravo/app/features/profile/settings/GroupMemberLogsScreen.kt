/*
 * Shows a group's member-change log as an infinitely scrolling list that can be filtered by change
 * type and time range. All state lives in remembered Compose state inside Content. A
 * LaunchedEffect keyed only on refreshKey reloads page 1 whenever a filter choice is committed. A
 * derivedStateOf watches the scroll position and drives a second effect that appends the next
 * page. Both effects go through loadPage, which fetches pages of 20 and reports results back
 * through callbacks; a failure leaves the shown state as it was, apart from the loading flag.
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
import androidx.compose.runtime.snapshotFlow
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
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.util.currentTimeMillis
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowDown2
import io.github.rabehx.iconsax.outline.arrowLeft2
import io.github.rabehx.iconsax.outline.arrowUp3
import io.github.rabehx.iconsax.outline.calendar
import io.github.rabehx.iconsax.outline.closeCircle
import io.github.rabehx.iconsax.outline.profile2User
import io.github.rabehx.iconsax.outline.setting4
import kotlin.math.abs
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.filter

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
            totalCount = 0
            hasMore = false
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
            // changes. Its boolean result only changes on a flip, and the effect below collects
            // each flip.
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

        // Restarted on each reload, so appends use the filters of that reload. The body runs each
        // time reachedEnd turns true, and flag changes do not cancel a page in flight.
        LaunchedEffect(refreshKey) {
            snapshotFlow { reachedEnd }.filter { it }.collect {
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
                    isExpanded = filterExpanded,
                    typeLabel = changeTypeChips[changeTypeIndex].label,
                    timeLabel = preset.label,
                    onToggle = { filterExpanded = !filterExpanded },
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
                                startDate = startTime,
                                endDate = endTime,
                                onStartChange = { startTime = it },
                                onEndChange = { endTime = it },
                                onApply = { refreshKey++ },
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

                    // Also reached after a failed first load, because the reload clears the list
                    // and a failure adds nothing to it.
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
     * 加载指定页的数据；出错时不改动现有结果。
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
                pageNum = page,
                pageSize = 20,
            )
            // A null response is passed on as an empty list with total 0. As a result, hasMore
            // becomes false on the append path and the empty state appears on the first load.
            if (data != null) {
                onSuccess(data.list, data.total)
            } else {
                onSuccess(emptyList(), 0)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Other exceptions are swallowed without calling onSuccess, so the list, count and
            // hasMore keep their current values.
        } finally {
            // Runs after success, failure or cancellation, so the matching loading flag is always
            // cleared.
            onFinally()
        }
    }
}

private val LogBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))
)

private val JoinGreen = Color(0xFF10B981)

private val QuitOrange = Color(0xFFF59E0B)

private val KickRed = Color(0xFFEF4444)

private val JoinBg = Color(0xFFECFDF5)

private val QuitBg = Color(0xFFFFFBEB)

private val KickBg = Color(0xFFFEF2F2)

// Filter bar colors
internal val FilterChipSelectedBg = Color(0xFF4A8FEF)

private val FilterChipUnselectedBg = Color(0xFFF3F4F6)

/**
 * The list order is the selection contract. ChangeTypeChipRow reports positions in this list, and
 * the header's second stat shows its size, which is 4.
 */
internal val changeTypeChips = listOf(
    ChangeTypeChip("全部", null),
    ChangeTypeChip("加入", 1),
    ChangeTypeChip("主动退出", 2),
    ChangeTypeChip("被踢", 3),
)

/**
 * Unknown or zero sources return "". Callers treat blank as nothing to show.
 */
private fun joinSourceLabel(source: Int): String = when (source) {
    1 -> "邀请加入"
    2 -> "扫码加入"
    3 -> "搜索加入"
    4 -> "审核通过"
    else -> ""
}

/**
 * Any type other than 1, 2 or 3 still renders, as a gray "变更" badge.
 */
private fun changeTypeStyle(type: Int): ChangeTypeStyle {
    return when (type) {
        1 -> ChangeTypeStyle("加入", JoinGreen, JoinBg)
        2 -> ChangeTypeStyle("退出", QuitOrange, QuitBg)
        3 -> ChangeTypeStyle("被踢", KickRed, KickBg)
        else -> ChangeTypeStyle("变更", Color.Gray, Color(0xFFF3F4F6))
    }
}

private fun changeTypeIcon(type: Int): ImageVector = when (type) {
    1 -> Iconsax.Outline.arrowDown2
    2 -> Iconsax.Outline.arrowUp3
    3 -> Iconsax.Outline.closeCircle
    else -> Iconsax.Outline.profile2User
}

@Composable
internal fun LogHeader(totalCount: Int) {
    Box(
        modifier = Modifier.fillMaxWidth().background(LogBlueGradient),
    ) {
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).offset(x = 12.dp, y = (-16).dp).size(100.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Iconsax.Outline.profile2User, contentDescription = null,
                modifier = Modifier.fillMaxSize(), tint = Color.White.copy(alpha = 0.12f))
        }

        Column(modifier = Modifier.statusBarsPadding().padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 30.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(32.dp)) {
                    Icon(Iconsax.Outline.arrowLeft2, contentDescription = "返回",
                        modifier = Modifier.size(20.dp), tint = Color.White)
                }
                Text("进出群记录", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                Spacer(Modifier.width(32.dp)) // Placeholder to balance the header
            }

            Spacer(Modifier.height(20.dp))

            // A count of zero or less shows the loading text instead of the stats row.
            if (totalCount > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    StatItem("$totalCount", "条记录", modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.width(1.dp).height(36.dp).background(Color.White.copy(alpha = 0.25f)).align(Alignment.CenterVertically))
                    // This figure is the number of filter chips. It does not come from the log
                    // data.
                    StatItem("${changeTypeChips.size}", "筛选维度", modifier = Modifier.weight(1f))
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("加载中...", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable
private fun StatItem(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
    }
}

@Composable
internal fun FilterBar(isExpanded: Boolean, typeLabel: String, timeLabel: String, onToggle: () -> Unit) {
    val summary = buildList {
        // The summary compares against the literal labels "全部" and "全部时间". These must stay
        // identical to the first change-type chip's label and the all-time preset's label, or the
        // default filters will appear in the summary. With only a type chosen, the summary reads
        // "加入". With neither chosen, it reads "全部记录".
        if (typeLabel != "全部") add(typeLabel)
        if (timeLabel != "全部时间") add(timeLabel)
    }.let { if (it.isEmpty()) "全部记录" else it.joinToString(" · ") }

    // indication = null removes the press ripple. Taps still toggle through onToggle.
    val bsInteraction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).shadow(1.dp, RoundedCornerShape(10.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(10.dp))
            .background(SettingsTheme.Base.cardBackground).clickable(interactionSource = bsInteraction, indication = null, onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Iconsax.Outline.setting4, contentDescription = null, modifier = Modifier.size(18.dp),
            tint = if (isExpanded) FilterChipSelectedBg else SettingsTheme.Text.tertiary)
        Spacer(Modifier.width(8.dp))
        Text(summary, color = if (isExpanded) FilterChipSelectedBg else SettingsTheme.Text.secondary,
            fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, modifier = Modifier.weight(1f))
        Text(if (isExpanded) "收起" else "筛选", color = SettingsTheme.Text.tertiary, fontSize = 12.sp)
    }
}

@Composable
internal fun FilterSectionLabel(text: String) {
    Text(
        text = text,
        color = SettingsTheme.Text.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

@Composable
internal fun ChangeTypeChipRow(selectedIndex: Int, onSelect: (Int) -> Unit) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(changeTypeChips.size) { idx ->
            val chip = changeTypeChips[idx]
            // selectedIndex is a position in changeTypeChips, not a change type value.
            val isSelected = selectedIndex == idx
            // Each chip animates its own background and text colour over 250 ms when the selection
            // moves.
            val bgColor by animateColorAsState(if (isSelected) FilterChipSelectedBg else FilterChipUnselectedBg, tween(250))
            val textColor by animateColorAsState(if (isSelected) Color.White else Color(0xFF6B7280), tween(250))
            val csInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(bgColor)
                    .clickable(interactionSource = csInteraction, indication = null) { onSelect(idx) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(chip.label, color = textColor, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

@Composable
internal fun TimePresetRow(selected: LogTimePreset, onSelect: (LogTimePreset) -> Unit) {
    // Chips appear in enum declaration order. Selection is compared by enum value, not by
    // position.
    val presets = LogTimePreset.values()
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(presets.size) { idx ->
            val preset = presets[idx]
            val isSelected = selected == preset
            val bgColor by animateColorAsState(if (isSelected) FilterChipSelectedBg else FilterChipUnselectedBg, tween(250))
            val textColor by animateColorAsState(if (isSelected) Color.White else Color(0xFF6B7280), tween(250))
            val tpInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(bgColor)
                    .clickable(interactionSource = tpInteraction, indication = null) { onSelect(preset) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the CUSTOM preset gets a calendar icon in front of its label.
                    if (preset == LogTimePreset.CUSTOM) {
                        Icon(Iconsax.Outline.calendar, contentDescription = null,
                            modifier = Modifier.size(14.dp), tint = textColor)
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(preset.label, color = textColor, fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}

@Composable
internal fun CustomDateRangeRow(
    startDate: String,
    endDate: String,
    onStartChange: (String) -> Unit,
    onEndChange: (String) -> Unit,
    onApply: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Start date input
        DateInputField(
            value = startDate,
            onValueChange = onStartChange,
            placeholder = "开始日期",
            modifier = Modifier.weight(1f),
        )

        Text("~", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)

        // End date input
        DateInputField(
            value = endDate,
            onValueChange = onEndChange,
            placeholder = "结束日期",
            modifier = Modifier.weight(1f),
        )

        // Apply button
        val caInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(FilterChipSelectedBg)
                .clickable(interactionSource = caInteraction, indication = null, onClick = onApply)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text("确定", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun DateInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The placeholder sits underneath the text field in the same Box and is drawn only while
        // the value is empty. The decorationBox adds no extra layout, so the two texts line up.
        if (value.isEmpty()) {
            Text(placeholder, color = SettingsTheme.Text.placeholder, fontSize = 12.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().height(20.dp).registerImeTapRegion(),
            textStyle = TextStyle(color = SettingsTheme.Text.primary, fontSize = 12.sp),
            singleLine = true,
            decorationBox = { innerTextField -> innerTextField() },
        )
    }
}

@Composable
internal fun LogCard(item: GroupMemberLogItem) {
    val style = changeTypeStyle(item.changeType)
    val icon = changeTypeIcon(item.changeType)
    val operatorDesc = buildOperatorDesc(item)

    Box(
        modifier = Modifier.fillMaxWidth()
            .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
            .clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(style.color.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                // A non-blank faceUrl shows the change-type icon on a tinted circle. Otherwise the
                // circle is filled with the hashed colour and the nickname's first character.
                if (item.faceUrl.isNotBlank()) {
                    Icon(icon, contentDescription = null,
                        modifier = Modifier.size(22.dp), tint = style.color)
                } else {
                    val avatarFallbackBg = remember(item.nickname) {
                        val colors = listOf(
                            Color(0xFF5B9CF6), Color(0xFFF59E0B), Color(0xFFEF4444),
                            Color(0xFF8B5CF6), Color(0xFF10B981), Color(0xFFEC4899),
                            Color(0xFF6366F1), Color(0xFF14B8A6),
                        )
                        // The colour is picked by nickname hash, so the same nickname always gets
                        // the same one of the 8 colours. The remember is keyed on the nickname so
                        // the colour is recomputed only when the nickname changes.
                        colors[abs(item.nickname.hashCode()) % colors.size]
                    }
                    Box(modifier = Modifier.fillMaxSize().background(avatarFallbackBg),
                        contentAlignment = Alignment.Center) {
                        // An empty nickname gives an empty string from take(1), so the circle is
                        // shown with no letter.
                        Text(item.nickname.take(1), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank nickname falls back to "用户" plus the user id.
                    Text(item.nickname.ifBlank { "用户${item.userId}" }, color = SettingsTheme.Text.title,
                        fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(3.dp)).background(style.bg)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    ) {
                        Text(style.label, color = style.color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                    }
                    // A join source label is shown only for joins with a positive source. Sources
                    // outside 1 to 4 map to "", which leaves only the 4.dp spacer.
                    if (item.changeType == 1 && item.joinSource > 0) {
                        Spacer(Modifier.width(4.dp))
                        val joinLabel = joinSourceLabel(item.joinSource)
                        if (joinLabel.isNotBlank()) {
                            Text(joinLabel, color = SettingsTheme.Text.tertiary, fontSize = 10.sp)
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))

                // Skipped entirely when blank, so the card also drops the 2.dp gap and the time
                // moves up.
                if (operatorDesc.isNotBlank()) {
                    Text(operatorDesc, color = SettingsTheme.Text.secondary, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                }

                Text(formatLogTime(item.createTime), color = SettingsTheme.Text.tertiary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Builds the secondary line shown under the name. Only joins (1) and kicks (3) produce text; quits
 * and unknown types give "". For example, inviter "A" with source 2 gives "由 A 扫码加入". A blank name
 * falls back to "用户" plus the id, and if both are blank the "由" phrase is dropped.
 */
private fun buildOperatorDesc(log: GroupMemberLogItem): String = when (log.changeType) {
    1 -> {
        val src = joinSourceLabel(log.joinSource)
        val inviter = log.inviterName.ifBlank { if (log.inviterUserId.isNotBlank()) "用户${log.inviterUserId}" else "" }
        when {
            inviter.isNotBlank() && src.isNotBlank() -> "由 $inviter $src"
            inviter.isNotBlank() -> "由 $inviter 邀请"
            src.isNotBlank() -> src
            else -> ""
        }
    }
    3 -> {
        val operator = log.operatorName.ifBlank { if (log.operatorUserId.isNotBlank()) "用户${log.operatorUserId}" else "" }
        if (operator.isNotBlank()) "由 $operator 移出" else ""
    }
    else -> ""
}

@Composable
internal fun EmptyState() {
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Iconsax.Outline.profile2User, contentDescription = null,
            modifier = Modifier.size(56.dp), tint = SettingsTheme.Text.tertiary.copy(alpha = 0.4f))
        Spacer(Modifier.height(12.dp))
        Text("暂无进出群记录", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text("成员的进出群记录会出现在这里", color = SettingsTheme.Text.tertiary.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}

/**
 * Turns epoch milliseconds into "yyyy-MM-dd HH:mm" at fixed UTC+8 by hand, walking years and then
 * months from 1970. For example, 86_400_000 becomes 1970-01-02 08:00. If anything throws, the raw
 * millisecond count is returned as text instead.
 */
private fun formatLogTime(timestampMs: Long): String {
    // Zero or negative timestamps give an empty string, so the card's time line renders blank.
    if (timestampMs <= 0L) return ""
    // 8 hours is 28_800_000 ms. It is added before any division so that the day, hour and minute
    // all roll over at UTC+8 midnight, not UTC.
    val offset = 8 * 3600_000L
    val ts = timestampMs + offset
    return try {
        val totalSec = ts / 1000
        val totalMin = totalSec / 60
        val totalHour = totalMin / 60
        // Whole days since 1970-01-01 in UTC+8. The year loop below subtracts 365 or 366 until
        // what remains fits inside one year.
        val totalDay = (totalHour / 24).toInt()

        var year = 1970
        var remainingDays = totalDay
        while (true) {
            val diy = if (isLeap(year)) 366 else 365
            if (remainingDays < diy) break
            remainingDays -= diy
            year++
        }

        // This table is chosen after the year is fixed, so February has 29 days only in a leap
        // year.
        val days = if (isLeap(year)) intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31) else intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        var month = 0
        while (month < 12) {
            // remainingDays is zero-based within the month, which is why the output adds 1 to it.
            // Month is zero-based too, so it also gets 1 added.
            if (remainingDays < days[month]) break
            remainingDays -= days[month]
            month++
        }

        // Hour and minute come from the offset total, so they are local UTC+8 values. Both are
        // padded to two digits.
        val h = (totalHour % 24).toInt().toString().padStart(2, '0')
        val m = (totalMin % 60).toInt().toString().padStart(2, '0')
        "$year-${(month + 1).toString().padStart(2, '0')}-${(remainingDays + 1).toString().padStart(2, '0')} $h:$m"
    } catch (_: Exception) {
        timestampMs.toString()
    }
}

// ── Date helpers ──────────────────────────────────────────────────────

private fun todayDate(): String = daysAgoDate(0)

// Date (UTC+8) n days before today, as yyyy-MM-dd
private fun daysAgoDate(n: Int): String {
    val now = currentTimeMillis()
    // Steps back n whole 24-hour days and then shifts to UTC+8, so n = 0 gives today's date in
    // UTC+8. This uses the same year and month walk as formatLogTime, but produces no time part.
    val target = now - n.toLong() * 24 * 60 * 60 * 1000L + 8 * 3600 * 1000L
    val totalSec = target / 1000
    val totalMin = totalSec / 60
    val totalHour = totalMin / 60
    val totalDay = (totalHour / 24).toInt()
    var year = 1970
    var remainingDays = totalDay
    while (true) {
        val diy = if (isLeap(year)) 366 else 365
        if (remainingDays < diy) break
        remainingDays -= diy
        year++
    }
    val days = if (isLeap(year)) intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31) else intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    var month = 0
    while (month < 12) {
        if (remainingDays < days[month]) break
        remainingDays -= days[month]
        month++
    }
    return "$year-${(month + 1).toString().padStart(2, '0')}-${(remainingDays + 1).toString().padStart(2, '0')}"
}

// Start and end dates for the chosen preset; null means no bound
internal fun computeTimeRange(preset: LogTimePreset, customStart: String, customEnd: String): Pair<String?, String?> {
    return when (preset) {
        LogTimePreset.ALL -> null to null
        // Blank custom inputs become null, meaning no bound on that side. Non-blank text is passed
        // through exactly as typed.
        LogTimePreset.CUSTOM -> customStart.ifBlank { null } to customEnd.ifBlank { null }
        else -> {
            // ALL and CUSTOM never reach this branch, because the outer when handles them. They
            // are listed only so this when stays exhaustive.
            val days = when (preset) {
                LogTimePreset.LAST_7D -> 7
                LogTimePreset.LAST_30D, LogTimePreset.ALL -> 30
                LogTimePreset.LAST_90D -> 90
                LogTimePreset.CUSTOM -> 30
            }
            // Uses days - 1 so that today counts as one of the days. For LAST_7D, the range is 6
            // days ago through today, which is 7 calendar dates inclusive.
            daysAgoDate(days - 1) to todayDate()
        }
    }
}

private fun isLeap(y: Int) = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)
