/*
 * Lets the user pick up to nine recipients, from recent IM conversations or from friend search
 * results, and forward the given circle post to each one. Content() holds all screen state in
 * remembered Compose state: conversations load once through suspendGetAllConversations, typing
 * runs a debounced search that merges FriendApi results with an OpenIM friend search, and toggle()
 * moves friends between the result list and the selected set. The bottom button calls forwardAll,
 * which sends to each target in turn, counts the successes and closes the screen only if at least
 * one send worked. The private composables below draw rows, chips, labels and placeholders, and
 * the two suspend functions turn OpenIM callbacks into coroutine results.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.style.TextAlign
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.FriendApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.FriendSearchItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.openim.OpenIMConversationInfo
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMFriendshipParser
import com.telravo.app.openim.OpenIMLoginCallback
import io.github.rabehx.iconsax.outline.Add
import io.github.rabehx.iconsax.outline.TickCircle
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 将当前帖子作为新消息转发给 IM 嗡友 / 好友。
 * 实际发消息走 [CirclePostShareSender]。
 */
class CirclePostForwardScreen(private val post: CirclePostItem) : Screen {
    /**
     * Builds the whole screen, and its local functions read and write the remembered state
     * declared at its top, so the search, selection and forwarding logic all share one set of
     * state objects.
     */
    @Composable
    override fun Content() {
        // Used both by the cancel text and after a forward that partly or fully succeeds;
        // currentOrThrow throws if no Voyager navigator is provided.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        val searchQuery = remember { mutableStateOf("") }
        // Snapshot state lists are used so that changes made from coroutines (search results,
        // loaded conversations) trigger recomposition.
        val searchResults = remember { mutableStateListOf<ShareFriend>() }
        var isSearching by remember { mutableStateOf(false) }
        // Keeps the pending debounced search so that each keystroke can cancel the one before it.
        var searchJob by remember { mutableStateOf<Job?>(null) }

        val chatSessions = remember { mutableStateListOf<OpenIMConversationInfo>() }
        var isLoadingSessions by remember { mutableStateOf(false) }
        // Set after the first load attempt, even a failed one, so the guard at the top of the
        // effect skips a second load while this state is remembered.
        var sessionsLoaded by remember { mutableStateOf(false) }

        // Entries are matched by key rather than by equality, and toggle() keeps the count at nine
        // or fewer.
        val selectedTargets = remember { mutableStateListOf<ShareTarget>() }
        // While true, toggle() ignores taps and the bottom button is disabled, so the selection
        // cannot change during a send.
        var isForwarding by remember { mutableStateOf(false) }

        // runCatching turns a failed load into an empty list, but loading is still marked as
        // finished, so the empty view shows instead of a spinner that never stops.
        LaunchedEffect(Unit) {
            if (sessionsLoaded) return@LaunchedEffect
            isLoadingSessions = true
            runCatching {
                val list = suspendGetAllConversations()
                chatSessions.clear()
                chatSessions.addAll(list)
            }
            sessionsLoaded = true
            isLoadingSessions = false
        }

        // The query is trimmed and lowercased, then matched as a substring of each lowercased
        // showName; for example " Li " becomes "li" and matches "Lily". A blank query returns the
        // full list. This filtering runs on every recomposition and makes no network call.
        val q = searchQuery.value.trim().lowercase()
        val localChatResults = if (q.isBlank()) chatSessions else chatSessions.filter {
            it.showName.lowercase().contains(q)
        }

        // Called from the text field and the clear icon. A blank query cancels any pending search
        // and clears results at once, with no delay.
        fun runSearch(query: String) {
            if (query.isBlank()) {
                searchJob?.cancel()
                searchResults.clear()
                isSearching = false
                return
            }
            // Cancelling here means only the last keystroke in a burst searches: typing "a", "ab"
            // and "abc" within 300 ms cancels the first two jobs while they are still in delay, so
            // only "abc" is sent.
            searchJob?.cancel()
            // 输入停顿 300ms 后再发起搜索
            searchJob = scope.launch {
                delay(300)
                // Set only after the delay, so the loading row appears only once a request
                // actually starts.
                isSearching = true
                try {
                    // CancellationException is rethrown so a newer keystroke can still stop this
                    // job; any other API failure becomes an empty list so the IM friends can still
                    // be shown.
                    val apiResult = try {
                        FriendApi.search(query, false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (AppConfig.App.debug) println("🟡 [CircleForward] FriendApi.search 失败: ${e.message}")
                        emptyList()
                    }

                    // An OpenIM search failure also falls back to an empty list, so either source
                    // can fail without hiding the other.
                    val imFriendResult = runCatching { suspendSearchOpenIMFriends(query) }
                        .getOrDefault(emptyList())

                    // 合并 IM 好友中服务端结果里没有的用户
                    val apiIds = apiResult.map { it.userId }.toSet()
                    // IM users are changed into FriendSearchItem so both sources go through the same
                    // filter and mapping below.
                    val imNew = imFriendResult
                        .filter { it.userID !in apiIds }
                        .map { FriendSearchItem(userId = it.userID, nickname = it.nickname, portrait = it.faceURL) }

                    // Friends who are already selected are left out of the results, so they show
                    // only as chips. Example: the API returns A and B, IM returns B and C, so
                    // imNew is C; with A selected, the list becomes B and C. Entries with a blank
                    // userId are dropped too.
                    val alreadyAdded = selectedTargets
                        .filterIsInstance<ShareTarget.Friend>()
                        .map { it.key }
                        .toSet()

                    // The list is replaced only after both sources have returned, so partial
                    // results never show up.
                    searchResults.clear()
                    searchResults.addAll(
                        (apiResult + imNew)
                            .filter { it.userId.isNotBlank() && it.userId !in alreadyAdded }
                            .map { ShareFriend(it.userId, it.nickname, it.portrait) }
                    )
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [CircleForward] 搜索好友失败: ${e.message}")
                    searchResults.clear()
                } finally {
                    // Runs on every exit, cancellation included, so the spinner cannot stay on
                    // after a job ends.
                    isSearching = false
                }
            }
        }

        // Adds the target if its key is not selected yet, and removes it if it is. When nine are
        // already selected, adding shows a toast and does nothing, while removing still works
        // because the limit is checked only on the add path.
        fun toggle(target: ShareTarget) {
            if (isForwarding) return
            val existing = selectedTargets.firstOrNull { it.key == target.key }
            if (existing != null) {
                selectedTargets.remove(existing)
                // A friend being deselected was taken out of the results when it was picked, so it
                // goes back at the top, but only while a query is showing results.
                if (target is ShareTarget.Friend && searchQuery.value.isNotBlank()) {
                    searchResults.add(0, target.f)
                }
            } else {
                if (selectedTargets.size >= 9) {
                    AppToast.show("最多选择9个转发对象")
                    return
                }
                selectedTargets.add(target)
                if (target is ShareTarget.Friend) {
                    // Removal by userID matches the alreadyAdded filter in runSearch, so a
                    // selected friend stays hidden even after the list is rebuilt.
                    searchResults.removeAll { it.userID == target.f.userID }
                }
            }
        }

        // Compares keys because the rows build a new ShareTarget on each recomposition, and that
        // new object must still match the stored one.
        fun isSelected(target: ShareTarget) = selectedTargets.any { it.key == target.key }

        // When AccessGate.checkSocial() is false, nothing is sent and the target counts as a
        // failure. Friends are sent by user ID with an empty group ID.
        suspend fun sendShareToTarget(target: ShareTarget): Boolean {
            if (!AccessGate.checkSocial()) return false
            return when (target) {
                is ShareTarget.Friend -> CirclePostShareSender.sendTo(post, target.f.userID, "")
                is ShareTarget.Conversation -> {
                    // A conversation whose type is 1 sends with its userID, and one whose type is
                    // 2 or 3 sends with its groupID; the other ID is an empty string. Any other
                    // type passes two empty strings.
                    val userID = if (target.conv.conversationType == 1) target.conv.userID else ""
                    val groupID = if (target.conv.conversationType in 2..3) target.conv.groupID else ""
                    CirclePostShareSender.sendTo(post, userID, groupID)
                }
            }
        }

        // The empty check and the isForwarding guard stop a second tap from starting a parallel
        // run. Targets are sent one at a time in list order, and a failure on one does not stop
        // the rest.
        fun forwardAll(targets: List<ShareTarget>) {
            if (targets.isEmpty() || isForwarding) return
            isForwarding = true
            scope.launch {
                var successCount = 0
                targets.forEach { target ->
                    val ok = try {
                        sendShareToTarget(target)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (AppConfig.App.debug) println("🟡 [CircleForward] 转发至 ${target.key} 异常: ${e.message}")
                        false
                    }
                    if (ok) successCount += 1
                }
                // Cleared before the toast and pop, so a failed run leaves the screen usable with
                // its selection intact for a retry. Example: with 3 targets and 2 successes, the
                // partial "2 / 3" toast shows and the screen pops; with 0 successes, the failure
                // toast shows and the screen stays.
                isForwarding = false
                if (successCount > 0) {
                    AppToast.show(
                        if (successCount == targets.size) "已转发到 $successCount 个目标"
                        else "已转发 $successCount / ${targets.size} 个目标"
                    )
                    navigator.pop()
                } else {
                    AppToast.show("转发失败")
                }
            }
        }

        // From top to bottom: the search bar, a one-line preview of the post, the selected chips
        // (if any), the target list that takes the remaining height, and the forward button.
        // System bar insets are padded on both ends.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(CircleForwardColors.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the search box all the width not taken by the cancel text.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(CircleForwardColors.searchBg)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.SearchNormal1,
                        contentDescription = "搜索",
                        modifier = Modifier.size(17.dp),
                        tint = CircleForwardColors.searchIcon
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder is drawn under the field in the same Box, because
                        // BasicTextField has none of its own, and it disappears once any character
                        // is typed.
                        if (searchQuery.value.isEmpty()) {
                            Text(text = "搜索好友", color = CircleForwardColors.searchPlaceholder, fontSize = 15.sp)
                        }
                        // Each edit updates the query and schedules a search; the local
                        // conversation filter recomputes from the same state when the screen
                        // recomposes.
                        BasicTextField(
                            value = searchQuery.value,
                            onValueChange = { query -> searchQuery.value = query; runSearch(query) },
                            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                            textStyle = TextStyle(color = CircleForwardColors.searchText, fontSize = 15.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            singleLine = true,
                            cursorBrush = SolidColor(CircleForwardColors.cursor)
                        )
                    }
                    // The clear icon shows only while there is text, and it goes through
                    // runSearch("") so that a pending search is cancelled too.
                    if (searchQuery.value.isNotEmpty()) {
                        val clearSrc = remember { MutableInteractionSource() }
                        Icon(
                            imageVector = Iconsax.Outline.CloseCircle,
                            contentDescription = "清除",
                            modifier = Modifier
                                .size(18.dp)
                                .clickable(interactionSource = clearSrc, indication = null) {
                                    searchQuery.value = ""; runSearch("")
                                },
                            tint = CircleForwardColors.searchIcon
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Closes the screen without sending anything, leaving the selection behind.
                val cancelSrc = remember { MutableInteractionSource() }
                Text(
                    text = "取消",
                    modifier = Modifier.clickable(interactionSource = cancelSrc, indication = null) { navigator.pop() },
                    color = CircleForwardColors.cancelText,
                    fontSize = 15.sp
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "转发动态：", fontSize = 12.sp, color = CircleForwardColors.itemSubtitle)
                // When the post has no text, a bracketed label chosen from displayType(post) is
                // shown instead, so the preview row is never blank.
                val safeContent = post.content.ifBlank {
                    when (displayType(post)) {
                        PostType.IMAGE -> "[图片动态]"
                        PostType.VIDEO -> "[视频动态]"
                        PostType.TEXT -> "[动态]"
                    }
                }
                Text(text = safeContent, fontSize = 12.sp, color = CircleForwardColors.itemName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            // The chip strip shows only while something is selected; each chip's close icon calls
            // toggle(), so removing a chip also returns a friend to the search results.
            if (selectedTargets.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF8F8FF))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "已选",
                        fontSize = 13.sp,
                        color = CircleForwardColors.sectionTitle,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A plain copy taken during this composition, so the key lambda and each
                        // onRemove index the same list even if selectedTargets changes before the
                        // items are laid out.
                        val selectedSnapshot = selectedTargets.toList()
                        items(
                            count = selectedSnapshot.size,
                            key = { selectedSnapshot[it].key }
                        ) { index ->
                            SelectedTargetChip(
                                target = selectedSnapshot[index],
                                onRemove = { toggle(selectedSnapshot[index]) }
                            )
                        }
                    }
                }
            }

            // Has two modes. A non-blank query shows friend results and then the filtered
            // conversations, and a blank query shows all recent conversations. Item keys use the
            // "f_" and "conv_" prefixes or fixed header names so that they stay unique within each
            // mode.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                if (searchQuery.value.isNotBlank()) {
                    if (searchResults.isNotEmpty()) {
                        item(key = "__friend_header__") { SectionLabel("好友") }
                        items(
                            count = searchResults.size,
                            key = { "f_${searchResults[it].userID}" }
                        ) { idx ->
                            val friendTarget = ShareTarget.Friend(searchResults[idx])
                            // Selected friends are removed from searchResults, but the row still
                            // asks isSelected so that its icon matches the chip strip.
                            ForwardTargetRow(
                                target = friendTarget,
                                selected = isSelected(friendTarget),
                                onClick = { toggle(friendTarget) }
                            )
                        }
                    }
                    if (localChatResults.isNotEmpty()) {
                        item(key = "__conv_header__") {
                            // The header reads as a conversation section when friend results
                            // appear above it, and as the general results heading when
                            // conversations are the only matches.
                            SectionLabel(if (searchResults.isNotEmpty()) "会话" else "搜索结果")
                        }
                        items(
                            count = localChatResults.size,
                            key = { "conv_${localChatResults[it].conversationID}" }
                        ) { idx ->
                            val convTarget = ShareTarget.Conversation(localChatResults[idx])
                            ForwardTargetRow(
                                target = convTarget,
                                selected = isSelected(convTarget),
                                onClick = { toggle(convTarget) }
                            )
                        }
                    }
                    // The "nothing found" message waits until no search is running; during a
                    // search the loading row shows instead.
                    if (searchResults.isEmpty() && localChatResults.isEmpty() && !isSearching) {
                        item(key = "__empty__") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 80.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "没有找到 \"${searchQuery.value}\" 相关的好友",
                                    fontSize = 14.sp,
                                    color = CircleForwardColors.itemSubtitle
                                )
                            }
                        }
                    }
                    // The spinner is placed after any rows already listed, so older results stay
                    // visible while a new search runs.
                    if (isSearching) {
                        item(key = "__loading__") { ForwardShareLoadingRow() }
                    }
                } else {
                    if (chatSessions.isNotEmpty()) {
                        item(key = "__chat_header__") { SectionLabel("最近会话") }
                        items(
                            count = chatSessions.size,
                            key = { "conv_${chatSessions[it].conversationID}" }
                        ) { idx ->
                            val sessionTarget = ShareTarget.Conversation(chatSessions[idx])
                            ForwardTargetRow(
                                target = sessionTarget,
                                selected = isSelected(sessionTarget),
                                onClick = { toggle(sessionTarget) }
                            )
                        }
                    }
                    // The empty hint shows only after loading has finished, including when the
                    // load failed and left the list empty.
                    if (chatSessions.isEmpty() && !isLoadingSessions) {
                        item(key = "__empty__") {
                            ForwardShareEmptyView(
                                text = "暂无会话\n在嗡友圈内点击\u201c发私信\u201d即可产生会话"
                            )
                        }
                    }
                    if (isLoadingSessions) {
                        item(key = "__loading__") { ForwardShareLoadingRow() }
                    }
                }
            }

            // Enabled only with at least one selection and no forward in progress; otherwise the
            // button turns grey and ignores clicks.
            val btnEnabled = selectedTargets.isNotEmpty() && !isForwarding
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // The click hands the live selectedTargets list to forwardAll, which sends to each
                // entry in order.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (btnEnabled) Brush.linearGradient(CircleForwardColors.accentGradient)
                            else SolidColor(Color(0xFFD0D0D0))
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = btnEnabled
                        ) { forwardAll(selectedTargets) },
                    contentAlignment = Alignment.Center
                ) {
                    // The label checks its states in order: in-progress text first, then the
                    // selection count such as "(3)", and the prompt text when nothing is selected.
                    Text(
                        text = when {
                            isForwarding -> "转发中..."
                            selectedTargets.isNotEmpty() -> "转发(${selectedTargets.size})"
                            else -> "请选择转发对象"
                        },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = if (btnEnabled) Color.White else Color(0xFF999999)
                    )
                }
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Forward-to section label
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun SectionLabel(title: String) {
    // A gray medium-weight heading placed above each group of rows in the target list.
    Text(
        text       = title,
        modifier   = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 10.dp),
        color      = CircleForwardColors.sectionTitle,
        fontSize   = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

// ══════════════════════════════════════════════════════════════════════════════
// Target list row
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun TargetRow(
    avatar:   String,
    title:    String,
    subtitle: String,
    selected: Boolean,
    enabled:  Boolean,
    onClick:  () -> Unit,
) {
    // Clicks show no ripple because indication is null, and enabled = false blocks them.
    // ForwardTargetRow always passes true.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication        = null,
                enabled           = enabled,
                onClick           = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment    = Alignment.CenterVertically,
    ) {
        // Avatar
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            // Without an avatar URL, the first character of the title is drawn instead, or "?"
            // when the title is empty.
            if (avatar.isNotBlank()) {
                AsyncImage(
                    model              = avatar,
                    contentDescription = title,
                    modifier           = Modifier.fillMaxSize(),
                    contentScale       = ContentScale.Crop,
                )
            } else {
                Text(
                    text      = title.firstOrNull()?.toString() ?: "?",
                    color     = Color(0xFF9CA3AF),
                    fontSize  = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        // Name + subtitle
        Column(
            modifier             = Modifier.weight(1f),
            verticalArrangement  = Arrangement.Top,
            horizontalAlignment  = Alignment.Start,
        ) {
            Text(
                text     = title,
                color    = CircleForwardColors.itemName,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle and its spacer are skipped when blank; ForwardTargetRow, the only
            // caller here, always passes "", so the subtitle never shows on this screen.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text     = subtitle,
                    color    = CircleForwardColors.itemSubtitle,
                    fontSize = 12.sp,
                )
            }
        }

        // After this gap comes the state icon: a tinted tick when selected, and a grey add icon
        // drawn 2 dp smaller otherwise.
        Spacer(Modifier.width(8.dp))

        // Selection indicator
        Icon(
            imageVector        = if (selected) Iconsax.Outline.TickCircle
                                 else Iconsax.Outline.Add,
            contentDescription = if (selected) "已选中" else "添加",
            modifier           = Modifier.size(if (selected) 22.dp else 20.dp),
            tint               = if (selected) CircleForwardColors.accent else Color(0xFFC0C0C0),
        )
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Selected chip
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun SelectedTargetChip(
    target:   ShareTarget,
    onRemove: () -> Unit,
) {
    // A rounded pill with a small circular avatar, the name capped at 80 dp, and a close icon
    // whose onRemove the chip strip wires to toggle().
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFE8ECFF))
            .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment    = Alignment.CenterVertically,
    ) {
        // Tiny avatar
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(Color(0xFFD9DDFB)),
            contentAlignment = Alignment.Center
        ) {
            // The fallback uses take(1), so an empty name draws an empty letter circle rather than
            // a placeholder character.
            if (target.faceURL.isNotBlank()) {
                AsyncImage(
                    model              = target.faceURL,
                    contentDescription = target.name,
                    modifier           = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale       = ContentScale.Crop,
                )
            } else {
                Text(
                    text     = target.name.take(1),
                    color    = Color(0xFF333333),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.width(5.dp))

        // The width cap with ellipsis keeps long names from pushing the other chips out of the
        // row.
        Text(
            text     = target.name,
            modifier = Modifier.widthIn(max = 80.dp),
            color    = Color(0xFF333333),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Spacer(Modifier.width(2.dp))

        // Remove button
        val interactionSource = remember { MutableInteractionSource() }
        // Removal has no ripple, and the tap goes straight to the caller's onRemove.
        Icon(
            imageVector        = Iconsax.Outline.CloseCircle,
            contentDescription = "移除",
            modifier           = Modifier
                .size(16.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onRemove
                ),
            tint               = Color(0xFF999999),
        )
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Suspension bridges
// ══════════════════════════════════════════════════════════════════════════════

internal suspend fun suspendGetAllConversations(): List<OpenIMConversationInfo> =
    suspendCoroutine { cont ->
        if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
            // Asks OpenIM only when the service is booted and loginStatus() returns 3; otherwise
            // it resumes at once with an empty list. Null data is parsed as "[]", and a callback
            // error resumes with an empty list, so each branch resumes the continuation with a
            // list.
            OpenIMConversationManager.getAllConversationList(object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) =
                    cont.resume(OpenIMConversationParser.parseConversationList(data ?: "[]"))
                override fun onError(code: Int, error: String) = cont.resume(emptyList<OpenIMConversationInfo>())
            })
        } else cont.resume(emptyList<OpenIMConversationInfo>())
    }

/**
 * Turns the OpenIMFriendshipManager.searchFriends callback into a suspend call, with the keyword
 * as its only search term. Data from the success callback goes to the parser as it is, null
 * included, and an error resumes with an empty list.
 */
private suspend fun suspendSearchOpenIMFriends(keyword: String): List<OpenIMFriendInfo> =
    suspendCoroutine { cont ->
        OpenIMFriendshipManager.searchFriends(listOf(keyword), true, true, true,
            object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) =
                    cont.resume(OpenIMFriendshipParser.parseFriendList(data))
                override fun onError(code: Int, error: String) = cont.resume(emptyList<OpenIMFriendInfo>())
            })
    }

/**
 * Adapts a ShareTarget to TargetRow using its name and faceURL, with no subtitle and clicks always
 * enabled.
 */
@Composable
private fun ForwardTargetRow(target: ShareTarget, selected: Boolean, onClick: () -> Unit) {
    TargetRow(avatar = target.faceURL, title = target.name, subtitle = "", selected = selected, enabled = true, onClick = onClick)
}

/**
 * A small centered spinner, shown while conversations are loading and while a friend search runs.
 */
@Composable
private fun ForwardShareLoadingRow() {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CircleForwardColors.accent, strokeWidth = 2.dp)
    }
}

/**
 * Centered, center-aligned text, so a message with a line break such as the no-conversations hint
 * shows as two centered lines.
 */
@Composable
private fun ForwardShareEmptyView(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
        Text(text = text, fontSize = 14.sp, color = CircleForwardColors.itemSubtitle, textAlign = TextAlign.Center)
    }
}
