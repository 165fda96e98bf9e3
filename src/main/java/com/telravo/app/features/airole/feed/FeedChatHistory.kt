/*
 * Renders a collapsible chat history panel for one role inside a swipe feed, combining this
 * session's messages with pages of older messages held in a shared ChatHistoryModel. The
 * composable collects the model's flows, uses history data only when the panel is expanded and the
 * model's roleId equals this role, and merges it with session messages through mergeFeedMessages.
 * A reversed LazyColumn puts the first merged entries at the bottom and asks the model for another
 * page when the user nears the top item while this panel is the top one. A confirm dialog starts
 * clear, passing onCleared on to the model.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.AiRoleChatMessage
import com.telravo.app.core.ui.IosConfirmDialog

/**
 * 滑动流里「和某个 AI 的私聊」折叠历史，历史数据来自共享的 [ChatHistoryModel]，
 * 列表高度受 [maxHeight] 约束。
 *
 * [expanded]&&roleId 匹配时合并共享模型里的历史；否则只展示 sessionMessages。
 *
 * [isTopNow] 为 true 时，滚到最老一条附近才触发分页；为 false 时不分页。
 */
@Composable
fun FeedChatHistory(
    sessionMessages: List<AiRoleChatMessage>,
    history: ChatHistoryModel,
    roleId: String,
    roleName: String,
    expanded: Boolean,
    maxHeight: Dp,
    isTopNow: Boolean,
    onToggleExpand: () -> Unit,
    /** 确认清空后交给 [ChatHistoryModel.clear] 的回调。 */
    onCleared: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected on its own, so a change to any of them recomposes this function; the
    // raw values are filtered by role and expansion just below.
    val messages by history.messages.collectAsState()
    val historyRoleId by history.roleId.collectAsState()
    val isLoading by history.isLoading.collectAsState()
    val isLoadingMore by history.isLoadingMore.collectAsState()
    val hasMore by history.hasMore.collectAsState()
    val total by history.total.collectAsState()
    val isClearing by history.isClearing.collectAsState()

    // 折叠时模型可能仍驻留另一个角色的历史，一律不参与合并（避免把别的内容显示出来）。
    val activeEntries =
        if (expanded && historyRoleId == roleId) messages else emptyList()
    // The merge is redone only when either list changes; collapsing empties activeEntries, so the
    // merge then hands back sessionMessages as they are.
    val chatEntries = remember(sessionMessages, activeEntries) {
        mergeFeedMessages(sessionMessages, activeEntries)
    }
    // The subtitle count falls to 0 when collapsed or when the model holds another role, so it
    // never shows another role's count.
    val historyTotal = if (expanded && historyRoleId == roleId) total else 0L
    // This flag gates both paging and the "loading-more" footer, so paging also stops when the
    // model belongs to a different role.
    val hasMoreActive = expanded && historyRoleId == roleId && hasMore

    // 清空历史记录确认弹框
    var showClearConfirm by remember { mutableStateOf(false) }

    // The same state is read by shouldLoadMore and passed to the LazyColumn, tying the paging
    // check to the list actually on screen.
    val listState = rememberLazyListState()
    // 列表倒序显示：最后可见项接近末尾即滚到了最老的消息附近，此时分页（仅 isTopNow）
    val shouldLoadMore by remember {
        // With reverseLayout the highest index is drawn at the top, so a last visible index within
        // 3 of the item count means the oldest rows are near. For example, with 20 items (footer
        // included) and last visible index 17, 17 >= 17 is true. It is false when nothing is
        // visible, such as while the spinner or empty view is shown.
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            lastVisible.index >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // The effect restarts whenever any key changes and calls loadMore only on a restart where all
    // three hold, not on every scroll frame.
    LaunchedEffect(shouldLoadMore, hasMoreActive, isTopNow) {
        if (isTopNow && shouldLoadMore && hasMoreActive) {
            history.loadMore()
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // ---- 折叠头：标题区左对齐，“清空 / 收起”右对齐 ----
        if (expanded) {
            // The header with the clear and collapse buttons exists only while expanded;
            // collapsed, the panel has no header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 主标题 + 副标题
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "聊天记录",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                    // For example, a roleName of X and a total of 42 give "和「X」· 共 42 条"; a blank
                    // name drops the role part.
                    Text(
                        text = if (roleName.isBlank()) "共 $historyTotal 条" else "和「$roleName」· 共 $historyTotal 条",
                        fontSize = 11.sp,
                        color = Color.White.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // 清空历史记录文字按钮（仅有内容且为当前角色的历史时显示）
                if (chatEntries.isNotEmpty() && expanded && historyRoleId == roleId) {
                    // Clear is offered only when there is something on screen and the model's
                    // history belongs to this role. A tap only opens the dialog, and taps are
                    // ignored while a clear is running.
                    val clearInteraction = remember { MutableInteractionSource() }
                    Text(
                        text = if (isClearing) "清空中…" else "清空",
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .clickable(
                                interactionSource = clearInteraction,
                                indication = null,
                                enabled = !isClearing,
                            ) { showClearConfirm = true }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color(0xFFFF9EA6).copy(alpha = if (isClearing) 0.5f else 1f),
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // The collapse text has no press indication and calls onToggleExpand directly.
                val collapseInteraction = remember { MutableInteractionSource() }
                Text(
                    text = "收起",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(
                            interactionSource = collapseInteraction,
                            indication = null,
                            onClick = onToggleExpand,
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Color(0xFFB388FF),
                    fontSize = 13.sp,
                )
            }
        }

        // ---- 列表 ----
        when {
            // The spinner is only for the first load with nothing to show; once session messages
            // exist, the list is shown even while history is still loading.
            expanded && isLoading && chatEntries.isEmpty() ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color(0xFFB388FF),
                        strokeWidth = 2.dp,
                    )
                }
            // An empty list renders nothing while collapsed and the placeholder while expanded.
            chatEntries.isEmpty() ->
                if (expanded) {
                    EmptyHistory(roleName = roleName, maxHeight = maxHeight)
                }
            else ->
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 6.dp),
                    reverseLayout = true,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Saved messages are keyed by their positive id. Unsaved ones (id <= 0) get an
                    // index key, which moves if items are inserted before them. mergeFeedMessages
                    // drops history entries whose positive id also appears in the session list, so
                    // those pairs never share a key.
                    itemsIndexed(
                        chatEntries,
                        key = { index, message -> message.id.takeIf { id -> id > 0L } ?: "pending-$index" },
                    ) { _, msg ->
                        RoleChatBubble(msg, roleAvatar = "")
                    }
                    // 倒序列表的尾项渲染在最上方：加载中 / 可继续上滑，或已到最早一条
                    if (isLoadingMore || hasMoreActive) {
                        // As the last item, this footer sits at the top of the reversed list and
                        // is counted in totalItemsCount, so the paging threshold includes it. It
                        // shows a spinner while a page loads and a hint otherwise.
                        item(key = "loading-more") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (isLoadingMore) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = Color(0xFFB388FF),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text(
                                        "上滑加载更早的消息",
                                        fontSize = 11.sp,
                                        color = Color.White.copy(alpha = 0.35f),
                                    )
                                }
                            }
                        }
                    } else if (activeEntries.isNotEmpty()) {
                        // "No more" appears only when history has contributed entries and no more
                        // pages remain; a list of session messages alone gets no footer.
                        item(key = "no-more") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "没有更早的消息了",
                                    fontSize = 11.sp,
                                    color = Color.White.copy(alpha = 0.35f),
                                )
                            }
                        }
                    }
                }
        }
    }

    // 清空确认弹框：清空进行中禁用确认。
    if (showClearConfirm) {
        // Confirming closes the dialog first and then starts clear with onCleared. The confirm
        // button is disabled while isClearing is true.
        IosConfirmDialog(
            title = "清空聊天记录",
            message = "清空后你和「${roleName.ifBlank { "这个角色" }}」的聊天记录会全部消失，且无法恢复。",
            confirmText = "清空",
            confirmTextColor = Color(0xFFE53935),
            confirmEnabled = !isClearing,
            onConfirm = {
                showClearConfirm = false
                history.clear(onCleared)
            },
            onDismiss = { showClearConfirm = false },
        )
    }
}

/**
 * A centered placeholder capped at maxHeight, shown when the panel is expanded with no messages; a
 * blank roleName falls back to "TA".
 */
@Composable
private fun EmptyHistory(roleName: String, maxHeight: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("还没有聊天记录", fontSize = 14.sp, color = Color.White.copy(alpha = 0.7f))
            Spacer(Modifier.height(6.dp))
            Text(
                "跟「${roleName.ifBlank { "TA" }}」说句话，这里就有了",
                fontSize = 12.sp,
                color = Color.White.copy(alpha = 0.35f),
            )
        }
    }
}

/**
 * 把滑动流当前 role 的会话消息和共享历史拼成一条列表，会话消息在前。
 *
 * - sessionMessages 是本次会话里新增的消息；
 * - historyEntries 是共享历史里的消息；
 * - 只按 id>0 去重：历史中与会话消息同 id 的条目被丢弃；id<=0 的消息不参与去重。
 */
private fun mergeFeedMessages(
    sessionMessages: List<AiRoleChatMessage>,
    historyEntries: List<AiRoleChatMessage>,
): List<AiRoleChatMessage> {
    // Either early return gives back the other input list itself rather than a new list.
    if (sessionMessages.isEmpty()) return historyEntries
    if (historyEntries.isEmpty()) return sessionMessages
    // Only positive ids go into the set, so unsaved messages never cause a history entry to be
    // dropped; the hash set makes each lookup in the filter constant time.
    val sessionIds = sessionMessages
        .asSequence()
        .map { it.id }
        .filter { it > 0L }
        .toHashSet()
    // With no positive session ids, nothing can clash, so the lists are joined without filtering.
    if (sessionIds.isEmpty()) return sessionMessages + historyEntries
    // For example, session ids [0, 12] and history ids [12, 11, 10] give [0, 12, 11, 10]: the
    // session copy of 12 is kept and the history copy is dropped.
    return sessionMessages + historyEntries.filterNot { it.id in sessionIds }
}
