/*
 * Shows the screen for sharing an AI role card to chats. Content loads recent conversations once
 * and runs a friend search whenever the query changes. The shared state lists are passed to the
 * row and chip helpers, which change the selection through toggle. The send button launches
 * sending for all selected targets. sendShareToTarget turns one ShareTarget into a recipient,
 * encodes the card as an OpenIM custom message and suspends until the send callback reports
 * success or failure.
 */
package com.telravo.app.features.airole.share

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.api.FriendApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.currentTimeMillis
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * AI 角色分享页：选最近会话或搜索好友（最多 9 个），把角色卡以自定义消息发出去。
 */
class AiRoleForwardScreen(val role: AiRoleCard) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // All of this state lives in remember, so it is lost when the screen leaves composition.
        val conversations = remember { mutableStateListOf<OpenIMConversationInfo>() }
        val hasLoadedOnce = remember { mutableStateOf(false) }
        val loadingConversations = remember { mutableStateOf(false) }
        val selected = remember { mutableStateListOf<ShareTarget>() }
        val friendResults = remember { mutableStateListOf<ShareFriend>() }
        val sending = remember { mutableStateOf(false) }
        val query = remember { mutableStateOf("") }

        LaunchedEffect(Unit) { loadConversations(conversations, hasLoadedOnce, loadingConversations) }
        // Each change to the query cancels the previous search and starts a new one, so only the
        // latest text fills the results.
        LaunchedEffect(query.value) {
            val q = query.value.trim()
            friendResults.clear()
            if (q.isNotEmpty()) {
                // Results whose userId matches the key of a target already selected are left out,
                // so chosen friends do not appear twice.
                val picked = selected.map { it.key }.toSet()
                // A failed search yields an empty list instead of an error.
                friendResults.addAll(
                    runCatching { FriendApi.search(q, false) }.getOrDefault(emptyList())
                        .filter { it.userId.isNotBlank() && it.userId !in picked }
                        .map { ShareFriend(it.userId, it.nickname, it.portrait) }
                )
            }
        }
        // Conversations are filtered locally and case-insensitively by showName; an empty query
        // shows them all.
        val q = query.value.trim().lowercase()
        val shownConversations = if (q.isEmpty()) conversations else conversations.filter { it.showName.lowercase().contains(q) }

        Column(Modifier.fillMaxSize().background(RoleForwardColors.bg).statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    singleLine = true,
                    textStyle = TextStyle(color = RoleForwardColors.searchText, fontSize = 15.sp),
                    cursorBrush = SolidColor(RoleForwardColors.cursor),
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(RoleForwardColors.searchBg).padding(horizontal = 12.dp, vertical = 9.dp),
                    decorationBox = { inner ->
                        if (query.value.isEmpty()) Text("搜索好友或会话", color = RoleForwardColors.searchPlaceholder, fontSize = 15.sp)
                        inner()
                    },
                )
                Text("取消", color = RoleForwardColors.cancelText, fontSize = 15.sp, modifier = Modifier.clickable { navigator.pop() }.padding(start = 12.dp))
            }
            if (selected.isNotEmpty()) {
                LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A copy of the list is passed, so the row iterates over a stable snapshot
                    // while chips remove entries.
                    items(selected.toList(), key = { it.key }) { target ->
                        SelectedTargetChip(target, selected, friendResults, sending, query)
                    }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // The friend section and its header appear only while the search has results.
                if (friendResults.isNotEmpty()) {
                    item(key = "__friend_header__") { ForwardSectionLabel("好友") }
                    items(friendResults.toList(), key = { "f_${it.userID}" }) { friend ->
                        val target = ShareTarget.Friend(friend)
                        // The check mark is computed by comparing keys against the current
                        // selection.
                        TargetRow(target, selected.any { it.key == target.key }, ToggleShareFriend(target, selected, friendResults, sending, query))
                    }
                }
                item(key = "__chat_header__") { ForwardSectionLabel("最近会话") }
                items(shownConversations.toList(), key = { "conv_${it.conversationID}" }) { conv ->
                    val target = ShareTarget.Conversation(conv)
                    TargetRow(target, selected.any { it.key == target.key }, ToggleShareConversation(target, selected, friendResults, sending, query))
                }
                // The empty hint is hidden while loading, so it does not flash before the first
                // load finishes.
                if (shownConversations.isEmpty() && !loadingConversations.value) {
                    item(key = "__empty__") {
                        Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
                            Text("暂无会话", color = RoleForwardColors.itemSubtitle, fontSize = 14.sp)
                        }
                    }
                }
            }
            // Example: 3 selected and not sending gives an enabled button labelled "发送（3）"; while
            // sending it is disabled and reads "发送中…".
            val enabled = selected.isNotEmpty() && !sending.value
            Box(
                Modifier.fillMaxWidth().padding(16.dp).height(46.dp).clip(RoundedCornerShape(23.dp))
                    .background(if (enabled) RoleForwardColors.accent else RoleForwardColors.searchBg)
                    .clickable(enabled = enabled) {
                        // sending is set before the launch, so a second tap and any toggle are
                        // rejected at once.
                        sending.value = true
                        scope.launch { forwardAllToSelected(selected, navigator, this@AiRoleForwardScreen, sending) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (sending.value) "发送中…" else if (selected.isEmpty()) "发送" else "发送（${selected.size}）",
                    color = if (enabled) androidx.compose.ui.graphics.Color.White else RoleForwardColors.itemSubtitle,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }

    companion object {
        /** 选中 / 取消一个目标；发送中不可改。取消搜索出的好友时放回结果顶部，选中后从结果里移走。 */
        internal fun toggle(
            selected: SnapshotStateList<ShareTarget>,
            friendResults: SnapshotStateList<ShareFriend>,
            sending: MutableState<Boolean>,
            query: MutableState<String>,
            target: ShareTarget,
        ) {
            // While sending, the selection is frozen.
            if (sending.value) return
            val existing = selected.firstOrNull { it.key == target.key }
            if (existing != null) {
                selected.remove(existing)
                // A deselected friend is put back at the top of the results, but only while a
                // search is active.
                if (target is ShareTarget.Friend && query.value.isNotBlank()) friendResults.add(0, target.f)
            } else {
                // The limit is checked only when adding: with 9 selected, a 10th target shows a
                // toast and is ignored, while removing still works.
                if (selected.size >= 9) {
                    AppToast.show("最多选择9个分享对象")
                    return
                }
                selected.add(target)
                // Every result with the same userID is removed, so the chosen friend leaves the
                // search list.
                if (target is ShareTarget.Friend) friendResults.removeAll { it.userID == target.f.userID }
            }
        }

        /** 把 [screen] 的角色卡发给一个目标：单聊按 userID，群聊按 groupID。 */
        internal suspend fun sendShareToTarget(screen: AiRoleForwardScreen, target: ShareTarget): Boolean {
            // When the social access check fails, this returns false before anything is built or
            // sent.
            if (!AccessGate.checkSocial()) return false
            // Friends send by userID; conversations use userID for type 1, groupID for types 2 and
            // 3, and neither for other types.
            val (recvID, groupID) = when (target) {
                is ShareTarget.Friend -> target.f.userID to ""
                is ShareTarget.Conversation ->
                    (if (target.conv.conversationType == 1) target.conv.userID else "") to
                        (if (target.conv.conversationType in 2..3) target.conv.groupID else "")
            }
            // A target without a recipient returns false instead of sending.
            if (recvID.isBlank() && groupID.isBlank()) return false
            // A missing cached user leaves the sender's nickname and portrait empty.
            val me = MineApi.cachedLocalUser
            val payload = AiRoleSharePayload.of(
                screen.role,
                senderUserID = OpenIMService.currentUserID(),
                senderNickname = me?.nickname.orEmpty(),
                senderFaceURL = me?.portrait.orEmpty(),
                ts = currentTimeMillis(),
            )
            val json = AiRoleSharePayload.encode(payload)
            // Blank JSON or a blank message id counts as failure, so no send is attempted.
            if (json.isBlank()) return false
            val messageID = OpenIMMessageManager.createCustomMessage(json, "", "[AI角色] ${screen.role.name}")
            if (messageID.isBlank()) return false
            // Suspends until the callback resolves: onSuccess resumes true, onError resumes false,
            // and progress updates are ignored.
            return suspendCoroutine { cont ->
                OpenIMMessageManager.sendMessage(
                    clientMsgID = messageID,
                    recvID = recvID,
                    groupID = groupID,
                    offlinePushTitle = "[AI角色]",
                    offlinePushDesc = "分享了 AI 角色「${screen.role.name}」",
                    callback = object : OpenIMMessageSendCallback {
                        override fun onSuccess(data: String?) = cont.resume(true)
                        override fun onError(code: Int, error: String) {
                            // The error is printed only in debug builds; the caller sees just
                            // false.
                            if (AppConfig.App.debug) println("🟡 [RoleForward] sendMessage 失败: $code $error")
                            cont.resume(false)
                        }
                        override fun onProgress(progress: Long) {}
                    },
                )
            }
        }
    }
}

@Composable
private fun ForwardSectionLabel(title: String) {
    Text(title, color = RoleForwardColors.sectionTitle, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp))
}

/**
 * selected only switches the check circle; onClick owns the toggle logic.
 */
@Composable
internal fun TargetRow(target: ShareTarget, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShareAvatar(target, 44)
        Spacer(Modifier.width(12.dp))
        Text(target.name, color = RoleForwardColors.itemName, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Box(
            Modifier.size(22.dp).clip(CircleShape).background(if (selected) RoleForwardColors.accent else RoleForwardColors.searchBg),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Text("✓", color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp)
        }
    }
}

/**
 * The whole chip is the remove target; the "×" is only a visual hint.
 */
@Composable
internal fun SelectedChip(target: ShareTarget, onRemove: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(16.dp)).background(RoleForwardColors.selectedChipBg).clickable(onClick = onRemove).padding(start = 6.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShareAvatar(target, 22)
        Spacer(Modifier.width(5.dp))
        Text(target.name, color = RoleForwardColors.itemName, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(" ×", color = RoleForwardColors.itemSubtitle, fontSize = 12.sp)
    }
}

@Composable
private fun ShareAvatar(target: ShareTarget, sizeDp: Int) {
    Box(Modifier.size(sizeDp.dp).clip(CircleShape).background(RoleForwardColors.selectedChipAvatarBg), contentAlignment = Alignment.Center) {
        if (target.faceURL.isNotBlank()) {
            AsyncImage(model = target.faceURL, contentDescription = target.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // Without a portrait, the first character of the name is shown, or "?" if that is
            // blank; the font is sizeDp/2.5, so 44 gives 17.6sp and 22 gives 8.8sp.
            Text(target.name.take(1).ifBlank { "?" }, color = RoleForwardColors.itemName, fontSize = (sizeDp / 2.5).sp, fontWeight = FontWeight.Bold)
        }
    }
}
