/*
 * Backs a group chat settings screen with StateFlows for the group, a capped member list, header
 * scroll, group validity and a one-shot finish signal. On creation it shows database and
 * ProfileCache data first, then refreshes both from GroupApi and keeps listening on AppEventBus
 * for events about the same group. User actions change the exposed state at once, then call the
 * server API and the OpenIM SDK, in some cases rolling back on failure. After a successful logout
 * it raises finish, which the screen must reset through onFinishHandled.
 */
package com.telravo.app.features.group

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.api.ProfileCache
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.GroupMember
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.home.conversation.ConversationListScreenModel
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * rawGroupId keeps the form it was passed in and is what the OpenIM group calls receive. The
 * normalized groupId is used for the server API, the database and ProfileCache. conversationID may
 * be empty and is then resolved on demand by resolveConversationID.
 */
class GroupChatSettingsScreenModel(
    private val rawGroupId: String,
    private val conversationID: String,
) : ScreenModel {

    companion object {
        private const val TAG = "GroupChatSettings"

        /**
         * Strips the "sg_" prefix, so "sg_123" becomes "123" and an id without the prefix is
         * returned unchanged. Event ids pass through it too, so they match whichever form they
         * arrive in.
         */
        private fun normalize(raw: String): String = raw.removePrefix("sg_")

        /**
         * Caps the displayed member list, both the cached seed in init and each refresh; the full
         * list still goes to ProfileCache.
         */
        const val MAX_DISPLAY_MEMBERS = 20

        // Console logging, only in debug builds
        private fun logInfo(message: String) {
            if (AppConfig.App.debug) println("🟢 [$TAG] $message")
        }

        private fun logWarn(message: String) {
            if (AppConfig.App.debug) println("🟡 [$TAG] $message")
        }
    }

    private val groupId = normalize(rawGroupId)

    /**
     * Starts with only groupId set, until the database or network fills in the rest.
     */
    private val _chatGroup = MutableStateFlow(ChatGroup(groupId = groupId))
    private val _members = MutableStateFlow<List<GroupMember>>(emptyList())

    private val _finish = MutableStateFlow(false)

    val chatGroup: StateFlow<ChatGroup> = _chatGroup.asStateFlow()
    val members: StateFlow<List<GroupMember>> = _members.asStateFlow()

    private val _headerScrolled = MutableStateFlow(false)
    private val _isGroupValid = MutableStateFlow(true)
    val isGroupValid: StateFlow<Boolean> = _isGroupValid.asStateFlow()
    val headerScrolled: StateFlow<Boolean> = _headerScrolled.asStateFlow()
    val finish: StateFlow<Boolean> = _finish.asStateFlow()

    /**
     * In-flight guards, cleared at the end of the launched coroutine. A call made while a request
     * is pending is dropped, not queued.
     */
    private var _refreshingInfo = false
    private var _refreshingMembers = false

    /**
     * Order matters: cached values are published first so the screen has data at once, then the
     * network refreshes overwrite them. The event listener starts last.
     */
    init {
        loadFromCache()
        refreshInfo()
        _members.value = ProfileCache.getGroupMembers(groupId).take(MAX_DISPLAY_MEMBERS)
        refreshMembers()
        observeSyncEvents()
    }

    /**
     * Returns without change when there is no logged-in user, the group id is empty or no row
     * exists. A database error is only logged.
     */
    private fun loadFromCache() {
        val ownerId = AccountManager.getCurrentServerUserId()
        if (ownerId.isEmpty()) return
        if (groupId.isEmpty()) return
        runCatching {
            ChatDatabaseManager.getInstance().getGroupById(groupId, ownerId)?.let { group ->
                _chatGroup.value = group
            }
        }.onFailure { e ->
            logWarn("loadFromCache 失败: ${e.message}")
        }
    }

    private fun refreshInfo() {
        if (groupId.isEmpty()) return
        if (_refreshingInfo) {
            logInfo("refreshInfo 跳过：已有进行中的请求")
            return
        }
        _refreshingInfo = true
        screenModelScope.launch {
            runCatching { GroupApi.getInfo(groupId, true) }
                .onSuccess { group ->
                    val existingTop = _chatGroup.value.memberTop
                    val memberTop = existingTop.ifEmpty { group.memberTop }
                    _chatGroup.value = group.copy(memberTop = memberTop)
                    _isGroupValid.value = true
                }
                .onFailure { e ->
                    logWarn("getInfo 失败: ${e.message}")
                    // Only a 404 marks the group invalid; other errors leave the current validity
                    // untouched.
                    if (e is ApiException && e.code == 404) {
                        _isGroupValid.value = false
                        logWarn("群组不存在，禁用 UI 点击 groupId=$groupId")
                    }
                }
            // Reached on both outcomes, because runCatching catches the failure, so the guard
            // cannot stay stuck.
            _refreshingInfo = false
        }
    }

    private fun refreshMembers() {
        if (groupId.isEmpty()) return
        if (_refreshingMembers) {
            logInfo("refreshMembers 跳过：已有进行中的请求")
            return
        }
        _refreshingMembers = true
        screenModelScope.launch {
            runCatching { GroupApi.getMemberList(groupId) }
                .onSuccess { list ->
                    ProfileCache.putGroupMembers(groupId, list)
                    // Friend remarks override member remarks. If the friend list fails, the map is
                    // empty and members keep their own remarks. Blank remarks are dropped so they
                    // never replace a member's value.
                    val friendRemarks = runCatching { FriendApi.getFriendList() }
                        .getOrNull()
                        ?.associate { it.userId to it.remark }
                        ?.filterValues { it.isNotBlank() } ?: emptyMap()
                    // For example, a member whose friend remark is "Ann" is shown with remark
                    // "Ann"; other members pass through unchanged.
                    _members.value = list.take(MAX_DISPLAY_MEMBERS).map { member ->
                        val fr = friendRemarks[member.userId].orEmpty()
                        if (fr.isNotBlank()) member.copy(remark = fr) else member
                    }
                    // Fills in the current user's role from their own entry only when the group
                    // info has none. The search uses the full list, so it works even if the user
                    // is past the display cap.
                    if (_chatGroup.value.memberType.isEmpty()) {
                        val myUserId = AccountManager.getCurrentServerUserId()
                        list.find { it.userId == myUserId }?.let { self ->
                            if (self.memberType.isNotEmpty()) {
                                _chatGroup.value = _chatGroup.value.copy(memberType = self.memberType)
                                logInfo("从成员列表回填 memberType=${self.memberType} userId=$myUserId")
                            }
                        }
                    }
                }
                .onFailure { e ->
                    logWarn("getMemberList 失败: ${e.message}")
                }
            _refreshingMembers = false
        }
    }

    private fun observeSyncEvents() {
        screenModelScope.launch {
            // Collects for the lifetime of screenModelScope, so the listener stops when the model
            // is disposed.
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.GroupSettingsSynced -> {
                        if (normalize(event.groupId) == groupId) {
                            logInfo("收到 GroupSettingsSynced groupId=${event.groupId} → loadFromCache + refreshMembers")
                            loadFromCache()
                            refreshMembers()
                        }
                    }
                    is AppEvent.GroupInfoChanged -> {
                        // Info changes only reload from the database, with no network call.
                        if (normalize(event.info.groupID) == groupId) {
                            logInfo("收到 GroupInfoChanged groupId=${event.info.groupID} → loadFromCache")
                            loadFromCache()
                        }
                    }
                    is AppEvent.GroupMemberAdded -> {
                        // Additions and removals trigger a member refresh; repeated events within
                        // one pending request collapse into that request.
                        if (normalize(event.info.groupID) == groupId) refreshMembers()
                    }
                    is AppEvent.GroupMemberDeleted -> {
                        if (normalize(event.info.groupID) == groupId) refreshMembers()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Updates state first, then does three independent writes: the database row, only if one
     * exists; the server, whose failure is ignored with no rollback; and the conversation pin
     * status, which runs synchronously on the caller's thread.
     */
    fun setTop(top: Boolean) {
        val topFlag = if (top) "Y" else "N"
        _chatGroup.value = _chatGroup.value.copy(memberTop = topFlag)
        screenModelScope.launch {
            try {
                val db = ChatDatabaseManager.getInstance()
                val ownerId = AccountManager.getCurrentServerUserId()
                db.getGroupById(groupId, ownerId)?.let { existing ->
                    db.insertGroup(existing.copy(memberTop = topFlag))
                }
            } catch (e: Exception) {
                logWarn("本地置顶持久化失败: ${e.message}")
            }
        }
        screenModelScope.launch { runCatching { GroupApi.setTop(groupId, topFlag) } }
        val cid = resolveConversationID()
        if (cid.isNotEmpty()) ChatDatabaseManager.getInstance().updatePinStatus(cid, top)
    }

    /**
     * On server failure the disturb flag is flipped back. The conversation's receive option is 2
     * when disturbed and 0 otherwise; the other setConversation arguments are fixed values.
     */
    fun setDisturb(disturb: Boolean) {
        val disturbFlag = if (disturb) "Y" else "N"
        _chatGroup.value = _chatGroup.value.copy(memberDisturb = disturbFlag)
        screenModelScope.launch {
            runCatching { GroupApi.setDisturb(groupId, disturbFlag) }
                .onFailure { e ->
                    logWarn("setDisturb 业务接口失败: ${e.message}")
                    // Rolls back to the opposite of the requested value, which is the state before
                    // this call.
                    _chatGroup.value = _chatGroup.value.copy(memberDisturb = if (disturb) "N" else "Y")
                }
        }
        val cid = resolveConversationID()
        if (cid.isNotEmpty()) {
            val recvOpt = if (disturb) 2 else 0
            OpenIMConversationManager.setConversation(
                conversationID = cid,
                recvMsgOpt = recvOpt,
                isPinned = 0,
                groupAtType = 30,
                isMsgDestruct = false,
                isMuted = true,
                cloneFeatures = "",
                callback = object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) {}
                    override fun onError(code: Int, error: String) {
                        logWarn("setConversation disturb 失败: $code $error")
                        AppToast.show("操作失败")
                    }
                },
            )
        } else {
            // By this point the flag has already been changed and the server call launched; only
            // the conversation update is skipped.
            AppToast.show("会话未就绪")
        }
    }

    fun clearHistory() {
        val cid = resolveConversationID()
        if (cid.isEmpty()) {
            AppToast.show("会话未就绪")
            return
        }
        // The conversation list is told before the SDK call, so it reacts even if clearing later
        // fails.
        ConversationListScreenModel.onConversationHistoryCleared(cid)
        OpenIMConversationManager.clearConversationAndDeleteAllMsg(
            conversationID = cid,
            callback = object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    AppToast.show("已清空聊天记录")
                }
                override fun onError(code: Int, error: String) {
                    logWarn("clearConversation 失败: $code $error")
                    AppToast.show("操作失败")
                }
            },
        )
    }

    fun logout() {
        if (groupId.isEmpty()) return
        // Read before launching, so a later state change cannot alter which toast is shown. The
        // "master" role gets the dissolved-group message.
        val isGroupOwner = _chatGroup.value.memberType == "master"
        screenModelScope.launch {
            runCatching { GroupApi.logout(groupId) }.onSuccess {
                AppToast.show(if (isGroupOwner) "群聊已解散" else "已退出群聊")
                // The conversation is removed before finish is raised, so the screen closes with
                // no stale conversation left.
                deleteConversation()
                _finish.value = true
            }.onFailure { e ->
                logWarn("logout 失败: ${e.message}")
                AppToast.show("操作失败")
            }
        }
    }

    /**
     * Removes the local snapshot and asks the SDK to delete the conversation and its messages.
     * ConversationDeleted is posted right away, not in the callback, so listeners hear of it even
     * if the SDK delete fails.
     */
    private fun deleteConversation() {
        val cid = resolveConversationID()
        if (cid.isEmpty()) {
            logWarn("退出群聊后删除会话：会话 ID 为空，跳过")
            return
        }
        runCatching { ChatDatabaseManager.getInstance().deleteConversationSnapshot(cid) }
            .onFailure { e -> logWarn("删除会话快照失败: ${e.message}") }
        OpenIMConversationManager.deleteConversationAndDeleteAllMsg(
            conversationID = cid,
            callback = object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {}
                override fun onError(code: Int, error: String) {
                    logWarn("删除会话失败: $code $error")
                }
            },
        )
        AppEventBus.post(AppEvent.ConversationDeleted(cid))
    }

    /**
     * The input is trimmed, and an empty result means clearing the nickname. An unchanged value
     * does nothing. The old state is kept for rollback if OpenIM reports an error.
     */
    fun setMemberRemark(remark: String) {
        val nickname = remark.trim()
        val isClear = nickname.isEmpty()
        if (groupId.isEmpty()) return
        if (nickname == _chatGroup.value.memberRemark) return
        val old = _chatGroup.value
        _chatGroup.value = old.copy(memberRemark = nickname)
        val userId = AccountManager.getCurrentServerUserId()
        if (userId.isEmpty()) return
        OpenIMGroupManager.setGroupMemberNickname(
            groupId = rawGroupId,
            userId = userId,
            groupNickname = nickname,
            callback = object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    logInfo("setGroupMemberNickname 成功 groupId=$rawGroupId userId=$userId nickname=$nickname")
                    runCatching {
                        // Fills in the owner field with the current user when it is empty before
                        // saving the row.
                        val finalChatGroup = if (_chatGroup.value.current.isEmpty()) {
                            _chatGroup.value.copy(current = userId)
                        } else {
                            _chatGroup.value
                        }
                        ChatDatabaseManager.getInstance().insertGroup(finalChatGroup)
                    }
                    // This model's own observer also receives this event and runs loadFromCache
                    // and refreshMembers. The explicit refreshMembers below is then skipped by the
                    // guard if one is already running.
                    AppEventBus.post(AppEvent.GroupSettingsSynced(groupId))
                    refreshMembers()
                    AppToast.show(if (isClear) "昵称已清空" else "修改成功")
                }
                override fun onError(code: Int, error: String) {
                    logWarn("setGroupMemberNickname 失败 groupId=$rawGroupId code=$code error=$error")
                    // Restores the whole snapshot from before the change, not just the remark.
                    _chatGroup.value = old
                    AppToast.show(if (isClear) "清空失败" else "操作失败")
                }
            },
        )
        // Runs regardless of the OpenIM result, and its failure is ignored.
        screenModelScope.launch { runCatching { GroupApi.setRemark(groupId, nickname) } }
    }

    /**
     * The server invite comes first, and the OpenIM invite runs only if it succeeds. The success
     * toast and member refresh do not wait for the OpenIM callback.
     */
    fun invite(friendUserIds: List<String>) {
        if (groupId.isEmpty()) return
        if (friendUserIds.isEmpty()) return
        screenModelScope.launch {
            runCatching { GroupApi.invite(groupId, friendUserIds) }.onSuccess {
                OpenIMGroupManager.inviteUserToGroup(
                    groupId = rawGroupId,
                    userIds = friendUserIds,
                    reason = "",
                    callback = object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            logInfo("OpenIM inviteUserToGroup 成功 groupId=$rawGroupId users=$friendUserIds")
                        }
                        override fun onError(code: Int, error: String) {
                            logWarn("OpenIM inviteUserToGroup 失败 code=$code error=$error")
                        }
                    },
                )
                AppToast.show("邀请成功")
                refreshMembers()
            }.onFailure { e -> logWarn("invite 失败: ${e.message}") }
        }
    }

    fun inform(informType: String, content: String, images: List<String> = emptyList()) {
        if (groupId.isEmpty()) return
        screenModelScope.launch {
            runCatching { GroupApi.inform(informType, groupId, images, content) }
                .onSuccess { AppToast.show("举报成功") }
                .onFailure { e -> logWarn("inform 失败: ${e.message}") }
        }
    }

    /**
     * Called by the screen after acting on finish, so the signal is not handled twice.
     */
    fun onFinishHandled() {
        _finish.value = false
    }

    fun updateHeaderScrolled(scrolled: Boolean) {
        if (_headerScrolled.value != scrolled) _headerScrolled.value = scrolled
    }

    /**
     * The constructor value wins. Otherwise the id is looked up from the normalized group id with
     * session type 3, and any failure yields an empty string, which callers treat as not ready.
     */
    fun resolveConversationID(): String {
        if (conversationID.isNotEmpty()) return conversationID
        return runCatching {
            OpenIMConversationManager.getConversationIDBySessionType(groupId, 3)
        }.getOrDefault("")
    }

    fun showTodo() {
        AppToast.show("功能开发中")
    }
}
