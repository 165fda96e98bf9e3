/*
 * Shows a group's red packet records as a paged, filterable list, inside a Screen built for one
 * group id. Content keeps all list, filter and role state in remembered Compose state. Any filter
 * change bumps refreshKey, which restarts two effects: one reloads page 1 and one watches
 * scrolling to fetch later pages. Both go through loadPage, which calls RedPacketApi.groupRecords
 * and reports back through onSuccess and onFinally callbacks. A separate effect loads the member
 * list once per group id to decide whether the member filter is shown.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import coil3.compose.AsyncImage
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.GroupApi
import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.GroupRedPacketRecord
import com.telravo.app.api.model.GroupRedPacketRecordListData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap

/**
 * 群红包记录页面
 */
class GroupRedPacketRecordScreen(
    private val groupId: String,
) : Screen {

    /**
     * The composable is built in three stages. It declares the state, then starts the loading
     * effects, then lays out the header, the collapsible filter panel and one of three content
     * states.
     */
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current
        val listState = rememberLazyListState()
        // Remembered once, and compared against member ids for the role check and against receiver
        // ids to show "我领取".
        val currentUserId = remember { AccountManager.getCurrentServerUserId() }

        // 角色
        var isAdminOrOwner by remember { mutableStateOf(false) }
        // Set after the role request ends, whether it succeeded or failed. The empty state waits
        // for this flag.
        var roleLoaded by remember { mutableStateOf(false) }

        // 列表
        var records by remember { mutableStateOf<List<GroupRedPacketRecord>>(emptyList()) }
        var isLoading by remember { mutableStateOf(true) }
        var isLoadingMore by remember { mutableStateOf(false) }
        // Advanced only inside a successful load-more callback. A failed page therefore keeps the
        // old number and is asked for again on the next trigger.
        var currentPage by remember { mutableStateOf(1) }
        var totalCount by remember { mutableStateOf(0L) }
        var totalAmount by remember { mutableStateOf(0.0) }
        var hasMore by remember { mutableStateOf(true) }

        // 筛选
        var timePreset by remember { mutableStateOf(RedPacketTimePreset.ALL) }
        // The custom dates and the uid are raw input. They affect loading only when a reload
        // snapshots them into the applied values below.
        var customStart by remember { mutableStateOf("") }
        var customEnd by remember { mutableStateOf("") }
        var searchUid by remember { mutableStateOf("") }

        // 最近一次加载所用的筛选条件（加载更多沿用）
        var appliedSearchUid by remember { mutableStateOf<String?>(null) }
        // Captured at each reload. Load-more then keeps the filters the first page used, even if
        // the user edits the inputs without applying them.
        var appliedStartTime by remember { mutableStateOf<String?>(null) }
        var appliedEndTime by remember { mutableStateOf<String?>(null) }

        // 触发刷新（筛选条件变化后递增）
        var refreshKey by remember { mutableStateOf(0) }

        // 筛选面板展开
        var showFilter by remember { mutableStateOf(false) }

        // 加载角色
        LaunchedEffect(groupId) {
            // An absent self member gives a null memberType, and null is not in the list, so the
            // flag stays false. A failed request also leaves it false.
            try {
                val memberList = GroupApi.getMemberList(groupId)
                val selfMember = memberList.find { it.userId == currentUserId }
                isAdminOrOwner = selfMember?.memberType?.lowercase() in listOf("owner", "master", "admin", "manager")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("\uD83D\uDFE1 [GroupRedPacketRecord] 加载角色失败: ${e.message}")
            }
            roleLoaded = true
        }

        // 计算时间范围
        val (startTime, endTime) = remember(timePreset, customStart, customEnd) {
            // Recomputed only when the preset or a custom date string changes. The result is read
            // when the reload effect runs.
            computeTimeRange(timePreset, customStart, customEnd)
        }

        // hasMore compares against this value, while loadPage sends its own literal 20. Both must
        // change together or paging stops early or runs past the end.
        val pageSize = 20

        // 首次加载 & 筛选变化后重载
        LaunchedEffect(refreshKey) {
            // hasMore and isLoading are set before the request, so shouldLoadMore stays false
            // while page 1 is in flight. The list is cleared so old results never mix with the new
            // filters.
            isLoading = true
            currentPage = 1
            records = emptyList()
            totalAmount = 0.0
            totalCount = 0L
            hasMore = false
            appliedSearchUid = searchUid.ifBlank { null }
            appliedStartTime = startTime
            appliedEndTime = endTime
            // Example: with a total of 45 and 20 rows returned, 20 >= 20 and 20 < 45 give hasMore
            // true. A first page of 7 rows gives false.
            loadPage(
                1,
                appliedSearchUid,
                appliedStartTime,
                appliedEndTime,
                onSuccess = { data ->
                    records = data.list
                    totalCount = data.total
                    totalAmount = data.list.sumOf { it.totalAmount }
                    hasMore = data.list.size >= pageSize && data.list.size < data.total
                },
                onFinally = { isLoading = false },
            )
        }

        // 滚动到底部附近时加载更多
        val shouldLoadMore by remember {
            derivedStateOf {
                // With no visible items the index falls back to 0, and a count of 0 passes the
                // check (0 >= -3). The check then relies on hasMore, which is false after an empty
                // page. Example: 20 rows with last visible index 17 gives 17 >= 17, which
                // triggers.
                val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 3 &&
                    hasMore && !isLoading && !isLoadingMore
            }
        }

        // Restarted on each reload only, so the flags that shouldLoadMore reads never cancel a page
        // in flight. The body runs each time shouldLoadMore turns true.
        LaunchedEffect(refreshKey) {
            // Rows are collected one at a time. While a page loads, isLoadingMore keeps
            // shouldLoadMore false, so no second request starts until onFinally clears it.
            snapshotFlow { shouldLoadMore }.filter { it }.collect {
                isLoadingMore = true
                // Example: after page 2, nextPage is 3. A page of 5 rows makes 5 >= 20 false, so
                // hasMore ends and the NoMoreFooter appears. totalAmount is summed again over
                // every loaded row, not only the new ones.
                val nextPage = currentPage + 1
                loadPage(
                    nextPage,
                    appliedSearchUid,
                    appliedStartTime,
                    appliedEndTime,
                    onSuccess = { data ->
                        records = records + data.list
                        totalCount = data.total
                        totalAmount = records.sumOf { it.totalAmount }
                        currentPage = nextPage
                        hasMore = data.list.size >= pageSize && records.size < data.total
                    },
                    onFinally = { isLoadingMore = false },
                )
            }
        }

        // Tapping the background clears focus, so the uid field and date fields drop the keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // 头部
                RecordHeader(
                    totalCount = totalCount.toInt(),
                    totalAmount = totalAmount,
                    isLoading = isLoading,
                )

                // 筛选栏
                FilterBar(
                    showFilter = showFilter,
                    timePresetLabel = timePreset.label,
                    hasMemberFilter = searchUid.isNotBlank(),
                    onToggle = { showFilter = !showFilter },
                )

                // 可收展的筛选面板
                AnimatedVisibility(
                    visible = showFilter,
                    enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(200)),
                    exit = shrinkVertically(animationSpec = tween(250)) + fadeOut(animationSpec = tween(150)),
                ) {
                    Column {
                        Spacer(modifier = Modifier.height(4.dp))

                        // 时间范围
                        FilterSectionLabel("时间范围")
                        Spacer(modifier = Modifier.height(6.dp))
                        // A fixed preset clears the custom dates and reloads at once. CUSTOM only
                        // reveals the date row and waits for apply.
                        TimePresetRow(
                            selected = timePreset,
                            onSelect = { preset ->
                                timePreset = preset
                                if (preset != RedPacketTimePreset.CUSTOM) {
                                    customStart = ""
                                    customEnd = ""
                                    refreshKey++
                                }
                            },
                        )

                        // 自定义日期
                        if (timePreset == RedPacketTimePreset.CUSTOM) {
                            Spacer(modifier = Modifier.height(8.dp))
                            // Typing here changes only the remembered strings. onApply bumps
                            // refreshKey, and the reload then picks up the time range recomputed
                            // from these strings.
                            CustomDateRangeRow(
                                startDate = customStart,
                                endDate = customEnd,
                                onStartChange = { customStart = it },
                                onEndChange = { customEnd = it },
                                onApply = { refreshKey++ },
                            )
                        }

                        // 按成员过滤（仅群主/管理员可见）
                        if (isAdminOrOwner) {
                            Spacer(modifier = Modifier.height(12.dp))
                            FilterSectionLabel("按成员")
                            Spacer(modifier = Modifier.height(6.dp))
                            // Editing alone never reloads. Clearing resets the uid and reloads,
                            // and submitting reloads with the typed uid.
                            UserFilterRow(
                                query = searchUid,
                                onQueryChange = { searchUid = it },
                                onClear = {
                                    searchUid = ""
                                    refreshKey++
                                },
                                onSubmit = { refreshKey++ },
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // 内容区域
                if (isLoading) {
                    // The spinner covers only the first-page load. Later pages use
                    // LoadingMoreFooter inside the list.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = Color(0xFFE8453C),
                        )
                    }
                } else if (records.isEmpty() && roleLoaded) {
                    // This branch needs roleLoaded. Until the role request finishes, an empty list
                    // that is not loading falls through to the empty LazyColumn.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The filter check reads the current inputs, not the applied snapshot.
                        // Unapplied edits therefore still change the message.
                        EmptyState(
                            hasFilter = (timePreset != RedPacketTimePreset.ALL || searchUid.isNotBlank())
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each key is the batchId joined with the receiver's userId. If there is
                        // no receiver it uses the sender's userId, and if there is no sender it
                        // uses createTime. LazyColumn keys must be unique among the items.
                        items(
                            items = records,
                            key = {
                                val sender = it.sender
                                "${it.batchId}_${it.receiver?.userId ?: if (sender != null) sender.userId else it.createTime}"
                            },
                        ) { record ->
                            RecordItem(record = record, currentUserId = currentUserId)
                        }

                        // Shown only while a later page is loading, below the existing rows.
                        if (isLoadingMore) {
                            item { LoadingMoreFooter() }
                        }

                        // Shown once paging has ended and the list has at least one row, so an
                        // empty list never shows it.
                        if (!hasMore && records.isNotEmpty()) {
                            item { NoMoreFooter() }
                        }
                    }
                }
            }
        }
    }

    // 分页加载：无数据时回调空结果，失败时不回调 onSuccess，结束后总是调用 onFinally
    private suspend fun loadPage(
        page: Int,
        searchUid: String?,
        startTime: String?,
        endTime: String?,
        onSuccess: (GroupRedPacketRecordListData) -> Unit,
        onFinally: () -> Unit,
    ) {
        // The page size is fixed at 20 here, apart from the composable's pageSize value.
        try {
            val data = RedPacketApi.groupRecords(
                groupId = groupId,
                searchUid = searchUid,
                startTime = startTime,
                endTime = endTime,
                pageNum = page,
                pageSize = 20,
            )
            // A null response still goes through onSuccess as a default-constructed result. The
            // caller's hasMore and total logic therefore runs on it.
            if (data != null) {
                onSuccess(data)
            } else {
                onSuccess(GroupRedPacketRecordListData())
            }
        } catch (e: CancellationException) {
            // Rethrown so a reload that cancels the effect stops this call. The finally block
            // still runs onFinally on the way out.
            throw e
        } catch (e: Exception) {
            // Other failures are printed only in debug builds. onSuccess is skipped, so the
            // existing rows, page number and hasMore stay as they were.
            if (AppConfig.App.debug) println("\uD83D\uDFE1 [GroupRedPacketRecord] 加载记录失败: ${e.message}")
        } finally {
            onFinally()
        }
    }
}

/**
 * The message changes depending on whether a time preset or member filter is set.
 */
@Composable
private fun EmptyState(hasFilter: Boolean) {
    Text(if (hasFilter) "没有符合筛选条件的记录" else "暂无红包记录", color = Color(0xFF9CA3AF), fontSize = 14.sp)
}

// 一条红包记录：发送人头像与昵称、领取人、时间、金额
@Composable
private fun RecordItem(record: GroupRedPacketRecord, currentUserId: String) {
    // Read once into a local so the smart cast in the when below works on a stable value.
    val receiver = record.receiver
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar model may be null when the record has no sender. The grey background fills
        // the circle in that case and while loading.
        AsyncImage(model = record.sender?.avatar, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFE5E7EB)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(record.sender?.nickname.orEmpty(), color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // No receiver shows "未领取". The current user as receiver shows "我领取". Any other
            // receiver shows their nickname followed by "领取".
            val receiverText = when {
                receiver == null -> "未领取"
                receiver.userId == currentUserId -> "我领取"
                else -> "${receiver.nickname} 领取"
            }
            Text(receiverText, color = Color(0xFF6B7280), fontSize = 12.sp, maxLines = 1)
            Text(record.createTime, color = Color(0xFF9CA3AF), fontSize = 11.sp)
        }
        // The amount text comes from formatYuanAmount with a "¥" prefix.
        Text("¥${formatYuanAmount(record.totalAmount)}", color = Color(0xFFEF4444), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
