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
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.RewardRecord
import com.telravo.app.features.profile.settings.LoadingMoreFooter
import com.telravo.app.features.profile.settings.NoMoreFooter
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Calendar
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Heart
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.Setting4
import kotlin.math.abs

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
            // Recomputes when the layout or any read flag changes, and the effect below only
            // reacts when the Boolean flips to true. With 20 records and no footer, totalItemsCount is 20,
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
            total = 0L
            hasMore = false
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
        // Restarted with each first load only, so later pages use that load's filter values and no
        // flag change cancels a page in flight. The body runs each time shouldLoadMore turns true.
        LaunchedEffect(filterVersion) {
            val appliedId = searchIdText
            snapshotFlow { shouldLoadMore }.filter { it }.collect {
                isLoadingMore = true
                // Computed before the call so that a page is counted only once its onSuccess runs.
                // A failed request leaves currentPage, records, total and hasMore as they were.
                val nextPage = currentPage + 1
                loadPage(
                    groupId = bizGroupId,
                    page = nextPage,
                    recordId = appliedId,
                    startTime = resolvedStart,
                    endTime = resolvedEnd,
                    onSuccess = { list, t ->
                        records = (records + list).distinctBy { it.id }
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
                RecordHeader(recordCount = total.toInt())

                // ── 可折叠筛选区 ────────────────────────────────────────────────
                FilterBar(
                    isExpanded = filterExpanded,
                    timeLabel = timePreset.label,
                    hasIdFilter = searchIdText.isNotEmpty(),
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
                            idText = searchIdText,
                            onIdChange = { searchIdText = it },
                            onClear = { searchIdText = ""; filterVersion++ },
                            onSearch = { filterVersion++ }
                        )
                        Spacer(modifier = Modifier.height(12.dp))

                        // ── 时间范围 ───────────────────────────────────────────────
                        FilterSectionLabel("时间范围")
                        Spacer(modifier = Modifier.height(6.dp))
                        TimePresetRow(
                            selected = timePreset,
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
                                startDate = startTime, endDate = endTime,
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
                                LoadingMoreFooter()
                            }
                        }

                        if (!hasMore && records.isNotEmpty()) {
                            item {
                                NoMoreFooter()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs one page request and routes the outcome to the caller's state through callbacks
     * instead of returning it. onSuccess runs only on success, and onFinally runs last in every
     * case.
     */
    private suspend fun loadPage(
        groupId: String,
        page: Int,
        recordId: String,
        startTime: String?,
        endTime: String?,
        onSuccess: (List<RewardRecord>, Long) -> Unit,
        onFinally: () -> Unit,
    ) {
        try {
            // The page size of 20 here must match the 20 in both hasMore checks. A blank ID is
            // sent as null. A null result is reported as an empty list with total 0.
            val result = WalletApi.getRewardRecords(groupId, recordId.takeIf { it.isNotBlank() }, startTime, endTime, page, 20, false)
            onSuccess(result?.list ?: emptyList(), result?.total ?: 0L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure leaves the shown records, total and hasMore as they were.
        } finally { onFinally() }
    }
}

/** 玫瑰红色系 - 打赏主题 */
internal val RewardRose = Color(0xFFD4786B)
private val RewardRoseDeep = Color(0xFFB05A4E)
private val RewardRoseLight = Color(0xFFFDF0ED)

/** 头部渐变背景 */
private val RewardHeaderGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFFC4756B), Color(0xFFD49085), Color(0xFFE2A99E)),
)

/** 选中背景：玫瑰红 */
private val FilterSelectedBg = Color(0xFFD4786B)
/** 未选中背景：灰（日期胶囊） */
private val FilterUnselectedBg = Color(0xFFF3F4F6)
/** 卡片右侧金额颜色 */
private val RewardAmountRed = Color(0xFFEF4444)

/**
 * Milliseconds in one 24-hour day. It is used both to step back whole days and to turn a shifted
 * timestamp into a day count.
 */
private const val DAY_MS = 86_400_000L
/**
 * Eight hours in milliseconds. Adding it before dividing by DAY_MS makes each day boundary fall at
 * UTC+8 midnight instead of UTC midnight.
 */
private const val CN_OFFSET_MS = 28_800_000L

/**
 * Returns the yyyy-MM-dd calendar date that lies daysBefore days before now, counted in UTC+8
 * days, without using any date library. It expects a result on or after the epoch, because the
 * year loop starts at 1970 and only counts forward.
 */
private fun daysAgoDate(daysBefore: Int): String {
    val cnTime = currentTimeMillis() - daysBefore * DAY_MS
    // Turns the timestamp into whole days since the epoch. Integer division drops the time of day,
    // so any instant within a UTC+8 day maps to the same number.
    val cnEpochDay = ((cnTime + CN_OFFSET_MS) / DAY_MS).toInt()
    var y = 1970
    var remaining = cnEpochDay
    // Removes whole years one at a time, 365 or 366 days each, until the days left fit inside the
    // current year y. At that point remaining is the zero-based day of the year.
    while (true) {
        val dim = if (isLeapYear(y)) 366 else 365
        if (remaining < dim) break
        remaining -= dim; y++
    }
    val leap = isLeapYear(y)
    val monthDays = if (leap) intArrayOf(31,29,31,30,31,30,31,31,30,31,30,31)
    else intArrayOf(31,28,31,30,31,30,31,31,30,31,30,31)
    var m = 0
    // Removes whole months in the same way. For example, a remaining value of 59 in a common year
    // loses 31 for January, leaving 28, then 28 for February, leaving 0. That gives m = 2 and d =
    // 1, which formats as month 03, day 01.
    while (m < 12 && remaining >= monthDays[m]) { remaining -= monthDays[m]; m++ }
    // remaining is zero-based, so adding 1 gives the day of the month.
    val d = remaining + 1
    return "${y}-${(m+1).toString().padStart(2,'0')}-${d.toString().padStart(2,'0')}"
}

/**
 * Gregorian rule: a year divisible by 4 is a leap year unless it is divisible by 100, and years
 * divisible by 400 are leap years again. So 2000 is a leap year and 1900 is not.
 */
private fun isLeapYear(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

private fun todayDate(): String = daysAgoDate(0)

/** 根据 preset 计算时间范围 */
internal fun computeTimeRange(preset: TimePreset, customStart: String, customEnd: String): Pair<String?, String?> = when (preset) {
    TimePreset.ALL -> null to null
    TimePreset.CUSTOM -> {
        // A blank field becomes null, so a custom range may be open on one side only.
        val s = customStart.ifBlank { null }
        val e = customEnd.ifBlank { null }
        s to e
    }
    else -> {
        // LAST_7D gives 7 days and LAST_90D gives 90. Every other preset that reaches this branch
        // gets 30.
        val days = when (preset) {
            TimePreset.LAST_7D -> 7
            TimePreset.LAST_90D -> 90
            else -> 30
        }
        // Subtracts days - 1 so the window covers exactly `days` calendar days, today included.
        // For LAST_7D the start is six days ago and the end is today.
        val startStr = daysAgoDate(days - 1)
        val endStr = todayDate()
        "$startStr 00:00:00" to "$endStr 23:59:59"
    }
}

// ── 页首：标题栏与记录数 ─────────────────────

@Composable
internal fun RecordHeader(
    recordCount: Int,
) {
    // The header is a Box so the faint heart can sit behind the title column. The heart is drawn
    // first, so the column is painted over it.
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(RewardHeaderGradient),
    ) {
        // 右下角半透明心形背景
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).offset(12.dp, (-16).dp)
                .size(100.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A decorative icon with no content description, whitened to 12% opacity so it reads
            // as a watermark.
            Icon(
                imageVector = Iconsax.Outline.Heart,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = Color.White.copy(alpha = 0.12f),
            )
        }

        // statusBarsPadding keeps the title below the system status bar, because the gradient is
        // drawn up to the top edge.
        Column(
            modifier = Modifier.statusBarsPadding()
                .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 30.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping this button pops the current screen through AppNavigator.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(32.dp)) {
                    Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", modifier = Modifier.size(20.dp), tint = Color.White)
                }
                Text(
                    "打赏记录",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Matches the 32.dp width of the back button, so the weighted title stays centred
                // across the full row.
                Spacer(Modifier.width(32.dp))
            }

            Spacer(Modifier.height(20.dp))

            // Only the count is passed in, so a count of zero also shows the loading text instead
            // of a stat.
            if (recordCount > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shows the count as a large figure above the label "共".
                    StatItem("$recordCount", "共", modifier = Modifier.weight(1f))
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

// ── 筛选栏：条件摘要 + 右侧展开/收起提示 ────────

@Composable
internal fun FilterBar(
    isExpanded: Boolean,
    timeLabel: String,
    hasIdFilter: Boolean,
    onToggle: () -> Unit,
) {
    // Builds the one-line summary. It includes "指定ID" when an ID filter is active and the time
    // label unless it is the literal "全部时间". Both together are joined with " · ", and with neither
    // the summary falls back to "全部记录".
    val summary = buildList {
        if (hasIdFilter) add("指定ID")
        if (timeLabel != "全部时间") add(timeLabel)
    }.let {
        if (it.isEmpty()) "全部记录" else it.joinToString(" · ")
    }
    // The modifier order matters. The shadow and clip share the 10.dp shape, the background is
    // clipped to it, and clickable comes before the inner padding, so the whole card surface
    // toggles the panel. Passing indication = null removes the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .shadow(elevation = 1.dp, shape = RoundedCornerShape(10.dp), spotColor = SettingsTheme.Base.cardShadow)
            .clip(RoundedCornerShape(10.dp))
            .background(SettingsTheme.Base.cardBackground)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onToggle() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the summary turn rose while the panel is open, which is the only visual cue
        // of the expanded state besides the "收起" text.
        Icon(
            Iconsax.Outline.Setting4, null,
            modifier = Modifier.size(18.dp),
            tint = if (isExpanded) FilterSelectedBg else SettingsTheme.Text.tertiary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            summary,
            modifier = Modifier.weight(1f),
            color = if (isExpanded) FilterSelectedBg else SettingsTheme.Text.secondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Text(
            if (isExpanded) "收起" else "筛选",
            color = SettingsTheme.Text.tertiary,
            fontSize = 12.sp,
        )
    }
}

// ── 筛选面板子行 ──────────────────────────────────────────────

@Composable
internal fun FilterSectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = SettingsTheme.Text.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun IdSearchRow(
    idText: String,
    onIdChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
) {
    // The text field and the query button are separate targets. Typing only reports changes
    // through onIdChange, and a search runs only when onSearch is called from the button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(SettingsTheme.Base.cardBackground)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Iconsax.Outline.SearchNormal1, null, modifier = Modifier.size(14.dp), tint = SettingsTheme.Text.placeholder)
                Spacer(Modifier.width(6.dp))
                // The placeholder and the field are stacked in one Box. The hint is drawn only
                // while idText is empty, and the decorationBox draws nothing but the field itself.
                Box(modifier = Modifier.weight(1f)) {
                    if (idText.isEmpty()) Text("输入记录ID精确查询", color = SettingsTheme.Text.placeholder, fontSize = 12.sp)
                    BasicTextField(
                        value = idText, onValueChange = onIdChange,
                        modifier = Modifier.fillMaxWidth().height(20.dp).registerImeTapRegion(),
                        textStyle = TextStyle(color = SettingsTheme.Text.primary, fontSize = 12.sp),
                        singleLine = true,
                        decorationBox = { inner -> inner() },
                    )
                }
                // The clear button appears only when there is text to clear, and it leaves the
                // clearing to the caller's onClear.
                if (idText.isNotEmpty()) {
                    IconButton(onClick = onClear, modifier = Modifier.size(20.dp)) {
                        Icon(Iconsax.Outline.CloseCircle, contentDescription = "清除", modifier = Modifier.size(14.dp), tint = SettingsTheme.Text.placeholder)
                    }
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.clip(RoundedCornerShape(8.dp)).background(FilterSelectedBg)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSearch() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text("查询", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// ── 时间预设胶囊栏：选中态背景变玫瑰红 ──────────

@Composable
internal fun TimePresetRow(
    selected: TimePreset,
    onSelect: (TimePreset) -> Unit,
) {
    // Chips appear in the TimePreset declaration order, so reordering the enum reorders the row.
    val presets = TimePreset.values()
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(presets.size) { index ->
            val preset = presets[index]
            val isSelected = selected == preset
            // Each chip animates its own background and text colour over 250 ms whenever the
            // selection moves onto it or off it.
            val bg by animateColorAsState(
                targetValue = if (isSelected) FilterSelectedBg else FilterUnselectedBg,
                animationSpec = tween(250),
            )
            val txtColor by animateColorAsState(
                targetValue = if (isSelected) Color.White else Color(0xFF6B7280),
                animationSpec = tween(250),
            )
            Box(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(bg)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSelect(preset) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the CUSTOM chip gets a calendar icon, tinted with the same animated
                    // colour as its text.
                    if (preset == TimePreset.CUSTOM) {
                        Icon(Iconsax.Outline.Calendar, null, modifier = Modifier.size(14.dp), tint = txtColor)
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        preset.label,
                        color = txtColor,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

// ── 自定义日期范围行 ──────────────────────────────────────────

@Composable
internal fun CustomDateRangeRow(
    startDate: String,
    endDate: String,
    onStartChange: (String) -> Unit,
    onEndChange: (String) -> Unit,
    onApply: () -> Unit,
) {
    // Both date fields accept free text. Nothing is parsed or checked here, and "确定" simply calls
    // onApply so the caller can read the current start and end values.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DateInputField(value = startDate, onValueChange = onStartChange, placeholder = "开始日期", modifier = Modifier.weight(1f))
        Text("~", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
        DateInputField(value = endDate, onValueChange = onEndChange, placeholder = "结束日期", modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(FilterSelectedBg)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onApply() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text("确定", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun DateInputField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // Uses the same pattern as the ID field: the placeholder sits under a bare BasicTextField and
    // is shown only while value is empty.
    Box(modifier = modifier.clip(RoundedCornerShape(10.dp)).background(SettingsTheme.Base.cardBackground).padding(horizontal = 10.dp, vertical = 8.dp)) {
        if (value.isEmpty()) Text(placeholder, color = SettingsTheme.Text.placeholder, fontSize = 12.sp)
        BasicTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().height(20.dp).registerImeTapRegion(),
            textStyle = TextStyle(color = SettingsTheme.Text.primary, fontSize = 12.sp),
            singleLine = true,
            decorationBox = { inner -> inner() },
        )
    }
}

// ── 打赏记录卡片 ─────────────────────────────────────────────

@Composable
internal fun RewardRecordCard(record: RewardRecord) {
    // The record amount is in fen and is shown in yuan with two decimals.
    val amountYuan = formatAmountYuan(record.amount)
    val hasRemark = record.remark.isNotBlank()

    Box(
        modifier = Modifier.fillMaxWidth()
            .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
            .clip(RoundedCornerShape(12.dp))
            .background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SenderAvatar(record)

            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the sender's user number when the nickname is blank, and the
                    // receiver is handled the same way below. Each name is limited to one line.
                    val showName = record.senderNickname.ifBlank { record.senderUserNo }
                    Text(
                        showName,
                        color = SettingsTheme.Text.title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("打赏", color = SettingsTheme.Text.tertiary, fontSize = 12.sp)
                    Spacer(Modifier.width(6.dp))
                    val receiverName = record.receiverNickname.ifBlank { record.receiverUserNo }
                    Text(
                        receiverName,
                        color = SettingsTheme.Text.title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
                // The remark line, and its spacer, are left out entirely when the remark is blank,
                // so cards without one are shorter.
                if (hasRemark) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        record.remark, color = SettingsTheme.Text.secondary, fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
                Spacer(Modifier.height(2.dp))
                // Shows a shortened form of createTime. See formatRecordTime for the exact rule.
                val timeLabel = formatRecordTime(record.createTime)
                Text(timeLabel, color = SettingsTheme.Text.tertiary, fontSize = 11.sp)
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("¥", color = RewardAmountRed, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(2.dp))
                Text(amountYuan, color = RewardAmountRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun SenderAvatar(record: RewardRecord) {
    // The gradient is chosen from the same name-or-number key the card displays, so a sender
    // without a nickname still gets a gradient.
    val (c1, c2) = ContactColors.avatarGradientFor(record.senderNickname.ifBlank { record.senderUserNo })
    Box(
        modifier = Modifier.size(42.dp).clip(CircleShape).background(Brush.linearGradient(listOf(c1, c2))),
        contentAlignment = Alignment.Center,
    ) {
        // A non-blank avatar URL is loaded with Coil and cropped into the circle over the
        // gradient. Otherwise the gradient shows an initial.
        if (record.senderAvatar.isNotBlank()) {
            AsyncImage(
                model = record.senderAvatar, contentDescription = record.senderNickname,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The initial comes only from the nickname. A blank nickname, including one that
            // starts with a space, shows "?" rather than a user-number character.
            Text(
                text = record.senderNickname.take(1).ifBlank { "?" },
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ── 空状态 ───────────────────────────────────────────────────

@Composable
internal fun EmptyState() {
    // Only centres its own children. Where the block sits on the screen is up to the caller.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Iconsax.Outline.Heart, null,
            modifier = Modifier.size(56.dp),
            tint = SettingsTheme.Text.tertiary.copy(alpha = 0.4f),
        )
        Spacer(Modifier.height(12.dp))
        Text("暂无打赏记录", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text("群成员的打赏记录会出现在这里", color = SettingsTheme.Text.tertiary.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}

// ── 工具 ──────────────────────────────────────────────────────

private fun formatAmountYuan(amountFen: Number): String {
    // A fractional Number is truncated to whole fen by toLong.
    val fenTotal = amountFen.toLong()
    // Integer division gives whole yuan, and the fen part is padded to two digits. For example,
    // 12345 gives "123.45", 1205 gives "12.05" and 7 gives "0.07".
    val yuan = fenTotal / 100
    val fen = abs(fenTotal) % 100
    return "$yuan.${if (fen < 10) "0$fen" else "$fen"}"
}

private fun formatRecordTime(raw: String): String {
    // A blank timestamp is shown as an empty string.
    if (raw.isBlank()) return ""
    try {
        // For a string shaped like yyyy-MM-dd HH:mm:ss, characters 5 through 15 are kept, which
        // drops the year and the seconds and leaves the MM-dd HH:mm part. Strings shorter than 16
        // characters are returned unchanged.
        if (raw.length >= 16) {
            return raw.substring(5, 16)
        }
    } catch (_: Exception) {}
    return raw
}
