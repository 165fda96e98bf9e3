/*
 * Renders the settings page for a one-to-one chat and keeps its switches in step with the local
 * chat database, the OpenIM SDK and the friend REST API. Content first seeds its state from a
 * ProfileCache friend snapshot. A LaunchedEffect then refreshes pin, remark, nickname, block,
 * mute, ID and VIP fields from the database, OpenIM and FriendApi in turn. Each toggle updates UI
 * state at once and launches a private sync method, which on server failure restores the previous
 * value through a callback or the database and shows a toast. Confirm dialogs guard clearing
 * history, deleting the friend and editing the remark, and restrictedShopService hides the remark,
 * report, block and delete entries.
 */
package com.telravo.app.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.AsyncImage

import com.telravo.app.api.FriendApi
import com.telravo.app.api.ProfileCache
import com.telravo.app.api.model.ChatFriend
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.prettyNumberAnnotated
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.features.chat.search.MessageSearchScreen
import com.telravo.app.features.home.conversation.ConversationListScreenModel
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMLoginCallback

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CardPos
import io.github.rabehx.iconsax.outline.Copy
import io.github.rabehx.iconsax.outline.Crown1
import io.github.rabehx.iconsax.outline.Danger
import io.github.rabehx.iconsax.outline.Edit2
import io.github.rabehx.iconsax.outline.MessageText1
import io.github.rabehx.iconsax.outline.NotificationBing
import io.github.rabehx.iconsax.outline.Profile2User
import io.github.rabehx.iconsax.outline.ProfileRemove
import io.github.rabehx.iconsax.outline.Trash

import kotlinx.coroutines.launch

/**
 * 聊天详情页
 *
 * 个人聊天设置面板，包含用户信息、备注、隐私设置、危险操作等。
 */
class ChatDetailScreen(
    internal val peerUserID: String = "",
    private val showName: String = "",
    private val faceURL: String = "",
    private val conversationID: String = "",
    private val isSystemAccount: Boolean = false,
    /**
     * 受限服务号会话。为 true 时隐藏以下入口：
     *   - 备注 / 设置好友备注
     *   - 举报用户
     *   - 拉进黑名单
     *   - 删除用户
     */
    private val restrictedShopService: Boolean = false,
) : Screen {

    /** 置顶状态同步到服务端，失败时回滚本地缓存。 */
    private suspend fun syncPinToServer(target: Boolean) {
        // A blank peer ID returns before any request, so there is no rollback or toast, and the
        // pin value the caller already wrote to the database stays as it is.
        if (peerUserID.isBlank()) return
        // The API takes the flag as the string "Y" or "N". Any exception from the call is captured
        // here instead of reaching the launching coroutine.
        runCatching { FriendApi.setTop(peerUserID, if (target) "Y" else "N") }
            .onFailure {
                if (!conversationID.isBlank()) {
                    // Rollback writes the opposite of target back to the database. The toggle's
                    // coroutine re-reads getPinStatus after this method returns, which is how the
                    // switch flips back on failure.
                    ChatDatabaseManager.getInstance().updatePinStatus(conversationID, !target)
                }
                // The toast shows the exception message when there is one, otherwise the fixed
                // fallback text.
                android.widget.Toast.makeText(
                    com.telravo.app.LingApp.appContext,
                    it.message ?: "置顶失败",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * Follows the same pattern as the pin sync, but the rollback goes through notifyMut instead of
     * the database, so the caller chooses which state to restore. Passing !target returns the mute
     * switch to its value from before the tap.
     */
    private suspend fun syncMuteToServer(notifyMut: (Boolean) -> Unit, target: Boolean) {
        // Same blank-ID guard as the pin sync: no request is made and notifyMut is never called.
        if (peerUserID.isBlank()) return
        runCatching { FriendApi.setDisturb(peerUserID, if (target) "Y" else "N") }
            .onFailure {
                notifyMut(!target)
                android.widget.Toast.makeText(
                    com.telravo.app.LingApp.appContext,
                    it.message ?: "设置失败",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
    }

    private suspend fun syncBlockToServer(target: Boolean, blackMut: (Boolean) -> Unit) {
        if (peerUserID.isBlank()) return
        // A target of true adds the peer to the server blacklist and false removes it. Both
        // directions share one failure path.
        runCatching { if (target) FriendApi.addBlack(peerUserID) else FriendApi.removeBlack(peerUserID) }
            .onFailure {
                // blackMut(!target) restores isBlocked to its value before the tap. The caller
                // only launches this method when target differs from the current state, so !target
                // is always that earlier value.
                blackMut(!target)
                android.widget.Toast.makeText(
                    com.telravo.app.LingApp.appContext,
                    it.message ?: "立即设置失败",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * 保存备注到服务端并更新本地 ProfileCache，成功后刷新 UI。
     */
    private suspend fun saveRemarkToServer(newRemark: String, remarkMut: (String) -> Unit) {
        // setRemark runs first, so the cache changes only after the server has accepted the
        // remark. An exception from either step skips remarkMut and shows the toast instead.
        runCatching {
            FriendApi.setRemark(peerUserID, newRemark)
            // 同步更新本地缓存：优先更新旧 friend 实例字段；若没有则构造一条最小记录
            val old = ProfileCache.getFriend(peerUserID)
            if (old != null) {
                // copy keeps every other cached field and replaces only remark, so an empty
                // newRemark clears the stored remark.
                val updated = old.copy(remark = newRemark)
                ProfileCache.putFriend(updated)
            } else {
                // With no cached friend, a minimal record is built from this screen's showName and
                // faceURL, so later cache reads for this peer already see the new remark.
                ProfileCache.putFriend(
                    ChatFriend(
                        userId = peerUserID,
                        nickname = showName,
                        portrait = faceURL,
                        remark = newRemark,
                    )
                )
            }
        }.onSuccess {
            // UI state changes only after both the server call and the cache write succeed. The
            // toggles work the other way, updating first and rolling back on failure.
            remarkMut(newRemark)
        }.onFailure {
            android.widget.Toast.makeText(
                com.telravo.app.LingApp.appContext,
                it.message ?: "备注保存失败",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Lays out a full-screen Box that holds a scrolling Column, then the dialogs and the floating
     * top bar. All page state lives in remembered locals that the LaunchedEffect and the click
     * handlers write.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws if the screen is composed outside a Voyager Navigator. This
        // navigator handles back, message search and the pop after a delete.
        val navigator = LocalNavigator.currentOrThrow
        // Handed to clearFocusOnTap on the root Box, so tapping the page drops focus.
        val focusManager = LocalFocusManager.current
        // isPinned and isMuted start false and are only filled in by the LaunchedEffect, so both
        // switches show off until those loads finish.
        var isPinned by remember { mutableStateOf(false) }
        var isMuted by remember { mutableStateOf(false) }
        var showClearDialog by remember { mutableStateOf(false) }
        var showDeleteDialog by remember { mutableStateOf(false) }
        var showRemarkDialog by remember { mutableStateOf(false) }
        var remarkInput by remember { mutableStateOf("") }

        // 入口时从 ProfileCache 取一次好友快照；系统账号没有好友关系，跳过。
        val initialFriend = remember(peerUserID) {
            // Returns null for a blank ID or a system account, so every state derived below falls
            // back to its empty default. Keying on peerUserID reruns the lookup only if the ID
            // changes.
            if (peerUserID.isBlank() || isSystemAccount) null else ProfileCache.getFriend(peerUserID)
        }
        // These remember calls have no key, so they take the snapshot value only on first
        // composition. After that only the effect and the handlers change them. isBlocked starts
        // true only when the cached black field is exactly "Y".
        var isBlocked by remember { mutableStateOf(initialFriend?.black == "Y") }
        var remark by remember { mutableStateOf(initialFriend?.remark ?: "") }
        var nickname by remember { mutableStateOf(showName) }
        var userNo by remember { mutableStateOf(initialFriend?.userNo ?: "") }
        // VIP 状态（仅对普通好友生效，系统账号跳过）
        var isVipFlag by remember { mutableStateOf(initialFriend?.isVip ?: false) }
        // The VIP level defaults to 0L when there is no cached friend.
        var vipLevelVal by remember { mutableStateOf(initialFriend?.vipLevel ?: 0L) }
        var isPrettyNumberFlag by remember { mutableStateOf(initialFriend?.isPrettyNumber ?: false) }
        // Coroutines launched from this scope belong to the composition and are cancelled when
        // Content leaves it.
        val scope = rememberCoroutineScope()
        // 显示名：备注 → 昵称 → 传入的 showName
        val resolvedName = remark.ifBlank { nickname.ifBlank { showName } }
        // Runs once per peerUserID inside one coroutine. The OpenIM request answers through its
        // own callback, while the two FriendApi calls below suspend one after the other.
        LaunchedEffect(peerUserID) {
            // System accounts and blank IDs keep their defaults, so pin, mute and block stay false
            // and the name stays as passed in.
            if (peerUserID.isBlank() || isSystemAccount) return@LaunchedEffect
            // 本地缓存（置顶）
            if (conversationID.isNotBlank()) {
                // A null from the database counts as not pinned.
                isPinned = ChatDatabaseManager.getInstance().getPinStatus(conversationID) ?: false
            }
            // IM 备注
            OpenIMFriendshipManager.getSpecifiedFriendsInfo(listOf(peerUserID),
                object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) {
                        // data is parsed as a JSON array and only its first object is used. Null
                        // data, invalid JSON or an empty array all return without touching state.
                        val first = runCatching { org.json.JSONArray(data.orEmpty()).optJSONObject(0) }
                            .getOrNull() ?: return
                        // optString yields an empty string when the key is missing, so a friend
                        // with no remark here overwrites any remark taken from ProfileCache.
                        remark = first.optString("remark")
                        // A blank IM nickname falls back to the showName passed to the screen.
                        nickname = first.optString("nickname").ifBlank { showName }
                    }
                    // Errors are ignored, which leaves remark and nickname at their cached or
                    // passed-in values.
                    override fun onError(code: Int, error: String) {}
                })
            // 服务端拉黑列表
            runCatching {
                // runCatching swallows any failure of the blacklist fetch, and isBlocked keeps its
                // cached value.
                val blackList = FriendApi.getBlackList()
                // Matching is by userId, so this can set isBlocked to false even when the cache
                // said blocked.
                isBlocked = blackList.any { it.userId == peerUserID }
            }
            // 服务端好友信息
            runCatching { FriendApi.getInfo(peerUserID, true, false) }
                .onSuccess { info ->
                    if (info != null) {
                        // 同步拉黑 / 免打扰 / ID / VIP 信息到 UI
                        if (info.black == "Y") isBlocked = true
                        // Mute is overwritten in both directions. The line above only ever sets
                        // isBlocked to true, so a "Y" from getInfo wins over a blacklist result
                        // that did not list the peer.
                        isMuted = info.disturb == "Y"
                        // A blank server userNo keeps the cached value, so the ID row is not
                        // blanked.
                        if (info.userNo.isNotBlank()) userNo = info.userNo
                        // The VIP fields are replaced outright with the server values whenever
                        // info is non-null.
                        isVipFlag = info.isVip
                        vipLevelVal = info.vipLevel
                        isPrettyNumberFlag = info.isPrettyNumber
                    }
                }
        }

        val contentScrollState = rememberScrollState()
        // The scroll value is in pixels, and alpha grows linearly over the first 200 px. For
        // example, 50 px gives 0.25, and anything from 200 px on stays at 1.
        val headerAlpha = (contentScrollState.value / 200f).coerceIn(0f, 1f)

        // Children draw in declaration order, so the dialogs and the top bar declared after the
        // Column paint over the scrolling content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ChatTheme.ChatDetail.pageBackground)
                .systemBarsPadding()
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart,
        ) {
            // The leading Spacer in the Column reserves this same height, so the first section
            // starts below the floating top bar.
            val topBarHeight = 88.dp
            // 滚动内容
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(contentScrollState)
                    .padding(horizontal = 16.dp),
            ) {
                // 顶部占位 (为 header 留出空间)
                Spacer(modifier = Modifier.height(topBarHeight))

                // ==================== 用户信息区 ====================
                if (isSystemAccount) {
                    // 系统账号水平排版
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This empty 48 dp slot mirrors the 48 dp avatar on the right, which keeps
                        // the centered name in the middle of the row.
                        Spacer(modifier = Modifier.size(48.dp))
                        val displayNameSys = resolvedName.ifBlank { "未知用户" }
                        // isVip is always false in this branch, because isSystemAccount is true
                        // here.
                        VipNicknameText(
                            text = displayNameSys,
                            isVip = isVipFlag && !isSystemAccount,
                            vipLevel = vipLevelVal,
                            isPrettyNumber = isPrettyNumberFlag,
                            modifier = Modifier.weight(1f),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = ChatTheme.ChatDetail.titleText,
                            textAlign = TextAlign.Center,
                        )
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(ChatTheme.ChatDetail.avatarBackground),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A blank faceURL shows the first character of resolvedName instead,
                            // or "?" when that name is empty.
                            if (faceURL.isNotBlank()) {
                                AsyncImage(
                                    model = faceURL,
                                    contentDescription = "${resolvedName}头像",
                                    modifier = Modifier.size(48.dp),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Text(
                                    text = resolvedName.firstOrNull()?.toString() ?: "?",
                                    color = ChatTheme.ChatDetail.avatarText,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                } else {
                    // Regular peers get a stacked layout: an 80 dp avatar above the centered name.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .clip(CircleShape)
                                .background(ChatTheme.ChatDetail.avatarBackground),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Same fallback as the system layout: the first character of
                            // resolvedName, or "?".
                            if (faceURL.isNotBlank()) {
                                AsyncImage(
                                    model = faceURL,
                                    contentDescription = "${resolvedName}头像",
                                    modifier = Modifier.size(80.dp),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Text(
                                    text = resolvedName.firstOrNull()?.toString() ?: "?",
                                    color = ChatTheme.ChatDetail.avatarText,
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // resolvedName can still be blank when remark, nickname and showName are
                        // all blank, so the header shows "未知用户" instead.
                        val displayName = resolvedName.ifBlank { "未知用户" }
                        VipNicknameText(
                            text = displayName,
                            isVip = isVipFlag && !isSystemAccount,
                            vipLevel = vipLevelVal,
                            isPrettyNumber = isPrettyNumberFlag,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = ChatTheme.ChatDetail.titleText,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // ==================== 基本信息卡片 ====================
                SettingsCard {
                    // 昵称
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.Profile2User,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = ChatTheme.ChatDetail.infoIcon,
                        )
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "昵称",
                                color = ChatTheme.ChatDetail.labelText,
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // When the nickname is blank, a system account shows showName and
                            // every other peer shows "未设置".
                            VipNicknameText(
                                text = nickname.ifBlank { if (isSystemAccount) showName else "未设置" },
                                isVip = isVipFlag && !isSystemAccount,
                                vipLevel = vipLevelVal,
                                isPrettyNumber = isPrettyNumberFlag,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                color = ChatTheme.ChatDetail.titleText,
                            )
                        }
                    }

                    // 备注（restrictedShopService 时隐藏）
                    if (!restrictedShopService) {
                        // The divider sits inside the condition, so hiding the remark row does not
                        // leave two dividers back to back.
                        SettingsDivider()
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Iconsax.Outline.Edit2,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = ChatTheme.ChatDetail.infoIcon,
                            )
                            Spacer(modifier = Modifier.width(14.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "备注",
                                    color = ChatTheme.ChatDetail.labelText,
                                    fontSize = 12.sp,
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                                // remark is read once into a local, so the text and its color are
                                // chosen from the same value.
                                val currentRemark = remark
                                // A set remark uses the title color; an unset one shows "未设置" in
                                // the label color.
                                Text(
                                    text = currentRemark.ifBlank { "未设置" },
                                    color = if (currentRemark.isNotBlank())
                                        ChatTheme.ChatDetail.titleText
                                    else
                                        ChatTheme.ChatDetail.labelText,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }

                    // 对方ID
                    SettingsDivider()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.CardPos,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = ChatTheme.ChatDetail.infoIcon,
                        )
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "ID",
                                color = ChatTheme.ChatDetail.labelText,
                                fontSize = 12.sp,
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // ID 显示 userNo，为空时显示 "--"；靓号用 prettyNumberAnnotated 标注。
                            Text(
                                text = userNo.ifBlank { "--" }.let { idText ->
                                    prettyNumberAnnotated(
                                        number = idText,
                                        isPrettyNumber = isPrettyNumberFlag,
                                        normalColor = ChatTheme.ChatDetail.titleText,
                                    )
                                },
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .clickable { },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Iconsax.Outline.Copy,
                                contentDescription = "复制",
                                modifier = Modifier.size(18.dp),
                                tint = ChatTheme.ChatDetail.copyIcon,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // ==================== 隐私设置卡片 ====================
                SettingsCard {
                    // 设置好友备注（restrictedShopService 时隐藏）
                    if (!restrictedShopService) {
                        // Opens the remark dialog further down, whose text field starts from the
                        // current remark.
                        SettingsItem(
                            icon = Iconsax.Outline.Edit2,
                            title = "设置好友备注",
                            onClick = {
                                remarkInput = ""
                                showRemarkDialog = true
                            },
                        )
                        SettingsDivider()
                    }
                    // Pin: the switch and the database are updated before the network call, so the
                    // UI reacts at once.
                    SettingsToggleItem(
                        icon = Iconsax.Outline.Crown1,
                        title = "消息置顶",
                        checked = isPinned,
                        onCheckedChange = { target ->
                            isPinned = target
                            if (conversationID.isNotBlank()) {
                                // syncPinToServer undoes this database write on failure.
                                ChatDatabaseManager.getInstance().updatePinStatus(conversationID, target)
                            }
                            // 同步到服务端
                            scope.launch {
                                syncPinToServer(target)
                                // Re-reading after the sync picks up the rollback that
                                // syncPinToServer writes on failure. On success it reads back the
                                // value written above.
                                if (conversationID.isNotBlank()) {
                                    isPinned = ChatDatabaseManager.getInstance().getPinStatus(conversationID) ?: false
                                }
                            }
                        },
                    )
                    SettingsDivider()
                    // Mute follows the same optimistic pattern, but with no local database write;
                    // OpenIM is updated directly instead.
                    SettingsToggleItem(
                        icon = Iconsax.Outline.NotificationBing,
                        title = "消息免打扰",
                        checked = isMuted,
                        onCheckedChange = { target ->
                            isMuted = target
                            val setImMute = { muted: Boolean ->
                                if (conversationID.isNotBlank()) {
                                    // The receive-option argument is 2 when muted and 0 otherwise,
                                    // and the remaining arguments are the same on every call. Both
                                    // callbacks are empty, so the IM result is not reported.
                                    OpenIMConversationManager.setConversation(
                                        conversationID,
                                        if (muted) 2 else 0, 0, 30,
                                        false, true, "",
                                        object : OpenIMLoginCallback {
                                            override fun onSuccess(data: String?) {}
                                            override fun onError(code: Int, error: String) {}
                                        },
                                    )
                                }
                            }
                            // 同步到服务端
                            scope.launch { syncMuteToServer({ isMuted = it; setImMute(it) }, target) }
                            // 同时设置 OpenIM 会话的接收选项
                            // This IM call runs independently of syncMuteToServer. A server
                            // failure resets isMuted and resends this call with the old value.
                            setImMute(target)
                        },
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // ==================== 聊天管理卡片 ====================
                SettingsCard {
                    // Message search opens only with a non-blank conversationID; otherwise the tap
                    // does nothing.
                    SettingsItem(
                        icon = Iconsax.Outline.MessageText1,
                        title = "聊天记录",
                        onClick = {
                            if (conversationID.isNotBlank()) {
                                navigator.push(MessageSearchScreen(conversationID, false))
                            }
                        },
                    )
                    // Blocking is offered only when restrictedShopService is false.
                    if (!restrictedShopService) {
                        SettingsDivider()
                        SettingsToggleItem(
                            icon = Iconsax.Outline.ProfileRemove,
                            title = "拉进黑名单",
                            checked = isBlocked,
                            onCheckedChange = { target ->
                                if (target != isBlocked) {
                                    // The guard above drops taps that would not change the state,
                                    // so every request sent is a real change. That is what lets
                                    // syncBlockToServer restore the prior value with !target.
                                    isBlocked = target
                                    scope.launch { syncBlockToServer(target, { isBlocked = it }) }
                                }
                            },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // ==================== 危险操作卡片 ====================
                SettingsCard {
                    // Reporting is hidden for restricted service chats. The divider is inside the
                    // condition for the same spacing reason as in the info section.
                    if (!restrictedShopService) {
                        DangerItem(
                            icon = Iconsax.Outline.Danger,
                            title = "举报用户",
                            onClick = {
                                val reportedUserId = peerUserID.toLongOrNull() ?: 0L
                                if (reportedUserId > 0) {
                                    // A report needs a numeric peer ID. A non-numeric string
                                    // parses to null, becomes 0 and the tap is ignored; for
                                    // example "1024" reports user 1024. Navigation goes through
                                    // AppNavigator rather than the local navigator.
                                    AppNavigator.push(InformScreen(ReportTarget.User(reportedUserId)))
                                }
                            },
                        )
                        SettingsDivider()
                    }
                    // Clearing messages is shown for every chat, restricted or not; it only opens
                    // the confirm dialog.
                    DangerItem(
                        icon = Iconsax.Outline.Trash,
                        title = "清空消息",
                        onClick = { showClearDialog = true },
                    )
                    // Deleting the friend is hidden for restricted service chats and, like
                    // clearing, only opens a confirm dialog.
                    if (!restrictedShopService) {
                        SettingsDivider()
                        DangerItem(
                            icon = Iconsax.Outline.ProfileRemove,
                            title = "删除用户",
                            onClick = { showDeleteDialog = true },
                        )
                    }
                }

                // Extra bottom space lets the last section scroll well above the bottom edge.
                Spacer(modifier = Modifier.height(120.dp))
            }

            // ==================== 清空消息确认弹窗 ====================
            if (showClearDialog) {
                // The dialog closes on confirm before any work starts, and nothing happens when
                // conversationID is blank.
                IosConfirmDialog(
                    title = "提示",
                    message = "确定要清空聊天记录吗？",
                    confirmColor = Color(0xFFE53935),
                    onConfirm = {
                        showClearDialog = false
                        if (conversationID.isNotBlank()) {
                            // 从聊天列表移除
                            ConversationListScreenModel.onConversationHistoryCleared(conversationID)
                            // The conversation list entry is removed first, then OpenIM clears the
                            // conversation and its messages. Both callbacks are empty, so the IM
                            // result is not reported to the user.
                            OpenIMConversationManager.clearConversationAndDeleteAllMsg(
                                conversationID,
                                object : OpenIMLoginCallback {
                                    override fun onSuccess(data: String?) {}
                                    override fun onError(code: Int, error: String) {}
                                },
                            )
                        }
                    },
                    onCancel = { showClearDialog = false },
                )
            }

            // ==================== 删除用户确认弹窗 ====================
            if (showDeleteDialog) {
                // The delete is irreversible from this page, which is why it sits behind its own
                // confirm dialog.
                IosConfirmDialog(
                    title = "删除用户",
                    message = "确定要删除该好友吗？删除后将无法恢复。",
                    confirmColor = Color(0xFFE53935),
                    onConfirm = {
                        showDeleteDialog = false
                        val userId = peerUserID
                        scope.launch {
                            // delFriend runs in the composition scope. On success the screen pops
                            // back; on failure a toast shows the error and the page stays open.
                            runCatching {
                                FriendApi.delFriend(userId)
                            }.onSuccess {
                                navigator.pop()
                            }.onFailure { e ->
                                android.widget.Toast.makeText(
                                    com.telravo.app.LingApp.appContext,
                                    e.message ?: "删除失败",
                                    android.widget.Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    },
                    onCancel = { showDeleteDialog = false },
                )
            }

            // ==================== 设置备注对话框 ====================
            if (showRemarkDialog) {
                // initialText is the current remark, so the dialog opens prefilled.
                RemarkInputDialog(
                    initialText = remark,
                    onDismiss = { showRemarkDialog = false },
                    onConfirm = { input ->
                        val newRemark = input.trim()
                        showRemarkDialog = false
                        scope.launch {
                            // The input is trimmed and the dialog closes before the save starts,
                            // so a whitespace-only entry saves an empty remark. remark itself
                            // changes only if saveRemarkToServer succeeds.
                            saveRemarkToServer(newRemark, { remark = it })
                        }
                    },
                )
            }

            // ==================== 顶部悬浮栏 ====================
            ChatDetailTopBar(
                onBack = { navigator.pop() },
                alpha = headerAlpha,
            )
        }
    }
}
