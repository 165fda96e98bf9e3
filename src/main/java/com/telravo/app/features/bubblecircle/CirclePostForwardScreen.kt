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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.FriendApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.FriendModel01
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.openim.OpenIMConversationInfo
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 将当前帖子作为新消息转发给 IM 嗡友 / 好友。
 * 实际发消息走 [CirclePostShareSender]。
 */
class CirclePostForwardScreen(private val post: CirclePostItem) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        val searchQuery = remember { mutableStateOf("") }
        val searchResults = remember { mutableStateListOf<ShareFriend>() }
        var isSearching by remember { mutableStateOf(false) }
        var searchJob by remember { mutableStateOf<Job?>(null) }

        val chatSessions = remember { mutableStateListOf<OpenIMConversationInfo>() }
        var isLoadingSessions by remember { mutableStateOf(false) }
        var sessionsLoaded by remember { mutableStateOf(false) }

        val selectedTargets = remember { mutableStateListOf<ShareTarget>() }
        var isForwarding by remember { mutableStateOf(false) }

        // The effect is keyed on Unit and guarded by sessionsLoaded, so sessions load once for
        // this screen. A failed fetch is swallowed and still marks loading as done, so the empty
        // view shows instead of an endless spinner.
        LaunchedEffect(Unit) {
            if (sessionsLoaded) return@LaunchedEffect
            isLoadingSessions = true
            runCatching {
                val list = fetchShareConversations()
                chatSessions.clear()
                chatSessions.addAll(list)
            }
            sessionsLoaded = true
            isLoadingSessions = false
        }

        // The query is trimmed and lowercased, and the showName match ignores case. A blank query
        // shows every session. This filter is local and runs on each recomposition, apart from the
        // friend search.
        val q = searchQuery.value.trim().lowercase()
        val localChatResults = if (q.isBlank()) chatSessions else chatSessions.filter {
            it.showName.lowercase().contains(q)
        }

        // Each keystroke cancels the pending job, so only input that stays unchanged for 300ms
        // reaches the network. isSearching is set only after the delay, so the loading row does
        // not flicker while typing. A blank query clears the results at once, with no request.
        fun runSearch(query: String) {
            if (query.isBlank()) {
                searchJob?.cancel()
                searchResults.clear()
                isSearching = false
                return
            }
            searchJob?.cancel()
            // 输入停顿 300ms 后再发起搜索
            searchJob = scope.launch {
                delay(300)
                isSearching = true
                try {
                    val apiResult = try {
                        FriendApi.search(query, false)
                    } catch (e: Exception) {
                        if (AppConfig.App.debug) println("🟡 [CircleForward] FriendApi.search 失败: ${e.message}")
                        emptyList()
                    }

                    // A failed IM lookup gives an empty list, so server results still show.
                    val imFriendResult = runCatching { suspendSearchOpenIMFriends(query) }
                        .getOrDefault(emptyList())

                    // 合并 IM 好友中服务端结果里没有的用户
                    val apiIds = apiResult.map { it.userId }.toSet()
                    // IM users are changed into FriendModel01 so both sources go through the same
                    // filter and mapping below.
                    val imNew = imFriendResult
                        .filter { it.userID !in apiIds }
                        .map { FriendModel01(userId = it.userID, nickname = it.nickname, portrait = it.faceURL) }

                    // Drops results that are already selected as friends, compared by userId
                    // against the selected friends' keys. Without this, a selected friend would
                    // also show again as an unselected row.
                    val alreadyAdded = selectedTargets
                        .filterIsInstance<ShareTarget.Friend>()
                        .map { it.key }
                        .toSet()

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
                    isSearching = false
                }
            }
        }

        // While a forward is running, nothing can be selected or removed, so the list handed to
        // forwardAll cannot change mid-loop. Deselecting a friend during a search puts that friend
        // back at the top of the results. Selecting a friend takes them out of the results, since
        // the chip row already shows them. Conversations stay in their list and only show as
        // selected. Adding a tenth target shows a toast instead.
        fun toggle(target: ShareTarget) {
            if (isForwarding) return
            val existing = selectedTargets.firstOrNull { it.key == target.key }
            if (existing != null) {
                selectedTargets.remove(existing)
                // Re-inserting the friend only while a query is active keeps the result list empty
                // when no search is shown.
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
                    searchResults.removeAll { it.userID == target.f.userID }
                }
            }
        }

        fun isSelected(target: ShareTarget) = selectedTargets.any { it.key == target.key }

        // The access check runs for every target, so if it fails, every target counts as a
        // failure. Conversation type 1 is sent by userID, types 2 and 3 by groupID. Any other type
        // is sent with both IDs empty.
        suspend fun sendShareToTarget(target: ShareTarget): Boolean {
            if (!AccessGate.checkSocial()) return false
            return when (target) {
                is ShareTarget.Friend -> CirclePostShareSender.sendTo(post, target.f.userID, "")
                is ShareTarget.Conversation -> {
                    // Empty strings mark the unused ID, so each send carries either a userID or a
                    // groupID.
                    val userID = if (target.conv.conversationType == 1) target.conv.userID else ""
                    val groupID = if (target.conv.conversationType in 2..3) target.conv.groupID else ""
                    CirclePostShareSender.sendTo(post, userID, groupID)
                }
            }
        }

        // Sends to each target in turn, so one failure or exception does not stop the others. It
        // closes the screen only when at least one send succeeds; if every send fails, the screen
        // and the selection stay so the user can retry. For example, with 3 targets and 2
        // successes the toast reads "已转发 2 / 3 个目标" and the screen pops.
        fun forwardAll(targets: List<ShareTarget>) {
            if (targets.isEmpty() || isForwarding) return
            isForwarding = true
            scope.launch {
                var successCount = 0
                targets.forEach { target ->
                    val ok = try {
                        sendShareToTarget(target)
                    } catch (e: Exception) {
                        if (AppConfig.App.debug) println("🟡 [CircleForward] 转发至 ${target.key} 异常: ${e.message}")
                        false
                    }
                    if (ok) successCount += 1
                }
                isForwarding = false
                if (successCount > 0) {
                    AppToast.show(
                        if (successCount == targets.size) "已转发到 $successCount 个目标"
                        else "已转发 $successCount / ${targets.size} 个目标"
                    )
                    // Popping only after a success means the user can retry when every target
                    // failed.
                    navigator.pop()
                } else {
                    AppToast.show("转发失败")
                }
            }
        }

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
                        if (searchQuery.value.isEmpty()) {
                            Text(text = "搜索好友", color = CircleForwardColors.searchPlaceholder, fontSize = 15.sp)
                        }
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
                    if (searchQuery.value.isNotEmpty()) {
                        // This is remembered only while the clear icon is shown, and is recreated
                        // when the icon returns.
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
                // A post with blank text is shown by a type placeholder instead of an empty line.
                val safeContent = post.content.ifBlank {
                    when (displayType(post)) {
                        PostType.IMAGE -> "[图片动态]"
                        PostType.VIDEO -> "[视频动态]"
                        PostType.TEXT -> "[动态]"
                    }
                }
                Text(text = safeContent, fontSize = 12.sp, color = CircleForwardColors.itemName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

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
                        // Copies the list so the key lambda and the item lambda index the same
                        // contents, even if selectedTargets changes while the row is laid out.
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

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                if (searchQuery.value.isNotBlank()) {
                    if (searchResults.isNotEmpty()) {
                        item(key = "__friend_header__") { SectionLabel("好友") }
                        // The "f_" and "conv_" prefixes keep friend and conversation keys apart,
                        // because LazyColumn needs keys that are unique across all items. The
                        // "__empty__" and "__loading__" keys appear in both branches, but only one
                        // branch is ever built.
                        items(
                            count = searchResults.size,
                            key = { "f_${searchResults[it].userID}" }
                        ) { idx ->
                            val friendTarget = ShareTarget.Friend(searchResults[idx])
                            ForwardTargetRow(
                                target = friendTarget,
                                selected = isSelected(friendTarget),
                                onClick = { toggle(friendTarget) }
                            )
                        }
                    }
                    if (localChatResults.isNotEmpty()) {
                        item(key = "__conv_header__") {
                            // With no friend results, the conversation matches are the only
                            // results, so the header reads "搜索结果" instead of "会话".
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
                    // The "not found" text appears only after the friend search has finished, and
                    // only when neither friends nor conversations matched.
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
                    // The empty view waits until loading ends, so a slow fetch is not shown as "no
                    // sessions".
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

            // The button is off while a forward is running, which blocks a second forwardAll call
            // on top of the guard inside it.
            val btnEnabled = selectedTargets.isNotEmpty() && !isForwarding
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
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
