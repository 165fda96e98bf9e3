/*
 * Backs the group management screen with StateFlows for the group settings, the caller's role,
 * cache load progress and two in-flight flags. On creation it loads settings and role from
 * GroupSyncService, then keeps collecting AppEventHub events and reloads whenever a settings or
 * info event names this group. Name, portrait and announcement edits change chatGroup first and
 * persist in a background coroutine. The two toggles also apply at once, but restore the previous
 * ChatGroup and show a toast if the submit throws. An avatar change runs compression, byte
 * loading, OSS upload and editPortrait in that order, guarded by avatarUploading.
 */
package com.telravo.app.features.group.management

import com.telravo.app.api.model.ChatGroup
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.group.GroupSyncNotifier
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 群管理页 ScreenModel：改头像、退群、加入、业务开关等动作。
 *
 * 订阅 [AppEvent.GroupInfoChanged] / [AppEvent.GroupSettingsSynced]，
 * 命中当前群时重新从缓存加载。
 */
@IOS
class GroupManagementScreenModel(
    private val imGroupId: String,
    private val groupId: String,
) : BaseViewModel() {

    /**
     * Stays null until the first successful load; every edit and toggle returns without effect
     * while it is null.
     */
    private val _chatGroup = MutableStateFlow<ChatGroup?>(null)
    val chatGroup: StateFlow<ChatGroup?> = _chatGroup.asStateFlow()

    /**
     * groupOwnerId is read from resolver rather than stored here, so it reflects whatever group
     * info setGroupInfoSilently last received.
     */
    private val resolver = GroupInfoResolver(scope = screenModelScope, params = GroupInfoParams(imGroupId, groupId))
    /**
     * Starts as MEMBER, so permission checks made before the first load or updateRole are judged
     * as a plain member.
     */
    private val _currentRole = MutableStateFlow(GroupRole.MEMBER)
    val currentRole: kotlinx.coroutines.flow.StateFlow<GroupRole> = _currentRole.asStateFlow()
    val groupOwnerId: String get() = resolver.groupOwnerId

    /** 缓存加载状态（0=idle,1=loading,2=success,3=error） */
    private val _cacheLoadStateInt = MutableStateFlow(0)
    val cacheLoadStateInt: kotlinx.coroutines.flow.StateFlow<Int> = _cacheLoadStateInt.asStateFlow()

    /**
     * Keeps resolver and the observable role in step: the resolver is updated first, then the flow
     * the UI reads.
     */
    fun updateRole(role: GroupRole, isInitiating: Boolean) {
        resolver.updateRole(role, isInitiating)
        _currentRole.value = role
    }

    /** 一次性动作是否进行中；toggle 类不走此状态（直接复用 chatGroup 乐观更新） */
    private val _actionInProgress = MutableStateFlow(false)
    /**
     * Set true by exit and join, and reset only after the IM call returns, whichever branch it
     * takes.
     */
    val actionInProgress: StateFlow<Boolean> = _actionInProgress.asStateFlow()

    /**
     * True from the moment updateAvatar accepts bytes until compression fails or changeAvatar
     * finishes; while it is true, further calls are dropped.
     */
    private val _avatarUploading = MutableStateFlow(false)
    val avatarUploading: StateFlow<Boolean> = _avatarUploading.asStateFlow()

    /**
     * Both calls only launch coroutines, so construction never waits on the cache or on events.
     */
    init {
        loadFromCache()
        observeSyncEvents()
    }

    /**
     * 从缓存层拉取群基本信息 + 群管理设置。
     */
    private fun loadFromCache() {
        // State moves to 1 at start and ends at 2 only for a non-null result; a missing actor, a
        // null result or an exception all end at 3.
        screenModelScope.launch {
            _cacheLoadStateInt.value = 1
            try {
                val actor = GroupSyncService.currentActor ?: run {
                    _cacheLoadStateInt.value = 3
                    return@launch
                }
                // 同时获取群基本信息 + 群管理设置
                val result = GroupSyncService.resolveGroupManagement(actor, imGroupId)
                if (result != null) {
                    // Group info is set before updateRole so the owner flag compares
                    // actor.openIMId with ownerUserID from this same result; when they are equal,
                    // isInitiating is true.
                    resolver.setGroupInfoSilently(result.groupInfo)
                    resolver.updateRole(
                        result.role.toGroupRole(),
                        actor.openIMId == result.groupInfo.ownerUserID,
                    )
                    _currentRole.value = result.role.toGroupRole()
                    // Replaced wholesale, so a reload triggered by an event overwrites any toggled
                    // value not yet stored in the cache.
                    _chatGroup.value = result.settings
                    _cacheLoadStateInt.value = 2
                    if (AppConfig.App.debug) {
                        AppLogger.i("🟢 [GroupManagement] resolveGroupManagement 成功 role=${result.role}")
                    }
                } else {
                    _cacheLoadStateInt.value = 3
                }
            } catch (e: Exception) {
                _cacheLoadStateInt.value = 3
                if (AppConfig.App.debug) {
                    AppLogger.i("🟡 [GroupManagement] resolveGroupManagement 异常: ${e.message}")
                }
            }
        }
    }

    /**
     * 监听群设置变更事件，即时更新 UI。
     */
    private fun observeSyncEvents() {
        screenModelScope.launch {
            // collect does not return while the scope lives; each matching event launches a fresh
            // loadFromCache rather than waiting for it.
            AppEventHub.events.collect(SyncEventCollector())
        }
    }

    /**
     * onResult receives the compression result before upload starts, so the caller sees success
     * even if the later upload fails.
     */
    fun updateAvatar(bytes: ByteArray, onResult: (PhotoCompressResult) -> Unit) {
        if (_avatarUploading.value) return
        _avatarUploading.value = true
        PhotoCompressor.compress(bytes) { result ->
            onResult(result)
            if (result is PhotoCompressResult.Success) {
                val expectedId = (result.photo as? Photo.FromImageBytes)?.id ?: result.photo.id
                screenModelScope.launch {
                    changeAvatar(expectedId, result.photo.fileName)
                }
            } else {
                // Only the failure path clears the flag here; on success, changeAvatar's finally
                // clears it.
                _avatarUploading.value = false
            }
        }
    }

    fun editGroupName(name: String) {
        // A denied edit shows a toast and leaves chatGroup untouched.
        if (!GroupPermissions.canEditGroupName(currentRole, groupOwnerId)) {
            AppToast.show("仅群主和管理员可修改群名称")
            return
        }
        val group = _chatGroup.value ?: return
        val updated = group.copy(groupName = name)
        // A failed persist is only logged, so chatGroup keeps the edited value.
        updateLocal(_chatGroup, updated)
        persistAsync(updated)
    }

    fun editPortrait(url: String) {
        // changeAvatar also calls this with the uploaded URL, so the upload happens before this
        // check is applied.
        if (!GroupPermissions.canEditGroupName(currentRole, groupOwnerId)) {
            AppToast.show("仅群主和管理员可修改群头像")
            return
        }
        val group = _chatGroup.value ?: return
        val updated = group.copy(groupPortraitLink = url)
        updateLocal(_chatGroup, updated)
        persistAsync(updated)
    }

    fun editAnnouncement(announcement: String) {
        if (!GroupPermissions.canEditGroupName(currentRole, groupOwnerId)) {
            AppToast.show("仅群主和管理员可修改群公告")
            return
        }
        val group = _chatGroup.value ?: return
        val updated = group.copy(groupAnnouncement = announcement)
        updateLocal(_chatGroup, updated)
        persistAsync(updated)
    }

    /** 仅群主/管理员可执行 */
    fun toggleIsOnlyAdminModify() {
        val old = _chatGroup.value ?: return
        // The null check comes first, so with no loaded group no toast is shown.
        if (!GroupPermissions.canEditGroupName(currentRole, groupOwnerId)) {
            AppToast.show("仅群主和管理员可设置群聊仅管理员可修改")
            return
        }
        val next = old.isOnlyAdminModify.not()
        // Example: old value false gives next true; the UI shows true at once, while old keeps the
        // prior object for rollback.
        _chatGroup.value = _chatGroup.value?.copy(isOnlyAdminModify = next) ?: old.copy(isOnlyAdminModify = next)
        // The call lambda persists current chatGroup; on success it is persisted again and the
        // change is broadcast; any throw restores old.
        toggleBusiness(
            { _chatGroup.value?.let { g -> GroupSyncService.currentActor?.let { a -> GroupSyncService.updateSettings(a, imGroupId, g) } } },
            next.toString(), "isOnlyAdminModify", next, old
        )
    }

    /** 仅群主/管理员可执行 */
    fun toggleIsChatForbidden() {
        val old = _chatGroup.value ?: return
        // Unlike the other edits, this check uses only the role, not the owner id.
        if (!GroupPermissions.canManageGroupSettings(currentRole)) {
            AppToast.show("仅群主和管理员可设置禁言")
            return
        }
        val next = old.isChatForbidden.not()
        _chatGroup.value = _chatGroup.value?.copy(isChatForbidden = next) ?: old.copy(isChatForbidden = next)
        toggleBusiness(
            { _chatGroup.value?.let { g -> GroupSyncService.currentActor?.let { a -> GroupSyncService.updateSettings(a, imGroupId, g) } } },
            next.toString(), "isChatForbidden", next, old
        )
    }

    fun exit(onResult: (Boolean) -> Unit) {
        // Set before launching so the UI can block repeat taps immediately.
        _actionInProgress.value = true
        screenModelScope.launch {
            // The key is a fixed action name plus imGroupId, passed through userScopedOperationId.
            val operationId = userScopedOperationId("groupManagement.exit:$imGroupId")
            when (val result = ImClient.groupService.quitGroup(imGroupId, operationId)) {
                is ImResult.Success -> {
                    onResult(true)
                    // The local conversation is removed only after onResult, using
                    // ConversationGroupPrefix.IM followed by imGroupId.
                    ConversationPageLocalTransition.removeConversation(
                        "${ConversationGroupPrefix.IM}$imGroupId"
                    )
                }
                is ImResult.Error -> {
                    if (AppConfig.App.debug) {
                        AppLogger.i("🟡 [GroupManagement] 退群失败: ${result.code} ${result.message}")
                    }
                    onResult(false)
                }
            }
            _actionInProgress.value = false
        }
    }

    fun join(onResult: (Boolean) -> Unit) {
        _actionInProgress.value = true
        screenModelScope.launch {
            val operationId = userScopedOperationId("groupManagement.join:$imGroupId")
            // Follows exit's flow but leaves the conversation list alone.
            when (val result = ImClient.groupService.joinGroup(imGroupId, operationId)) {
                is ImResult.Success -> onResult(true)
                is ImResult.Error -> {
                    if (AppConfig.App.debug) {
                        AppLogger.i("🟡 [GroupManagement] 加入群失败: ${result.code} ${result.message}")
                    }
                    onResult(false)
                }
            }
            _actionInProgress.value = false
        }
    }

    // ───────── 内部 ─────────

    private suspend fun changeAvatar(photoId: String, fileName: String) {
        try {
            // Bytes are loaded on Dispatchers.Default, away from the caller's thread.
            val bytes = withContext(Dispatchers.Default) {
                PhotoBytesLoader.loadBytes(photoId)
            }
            // Null or empty bytes stop before upload; the finally block still clears the flag.
            if (bytes == null || bytes.isEmpty()) {
                AppToast.show("图片读取失败")
                return
            }
            when (val uploadResult = OssUploader.uploadAvatar(bytes, fileName)) {
                is OssUploadResult.Success -> {
                    // The URL goes through editPortrait, so it updates chatGroup and persists like
                    // a manual edit.
                    editPortrait(uploadResult.url)
                }
                is OssUploadResult.Failure -> {
                    if (AppConfig.App.debug) println("🟡 [GroupManagement] upload group avatar fail code=${uploadResult.code} msg=${uploadResult.message}")
                    AppToast.show("头像上传失败")
                }
            }
        } finally {
            // Runs on every exit path, including the early return and exceptions.
            _avatarUploading.value = false
        }
    }

    /**
     * call receives next as a string; field and on describe the broadcast change; old is what
     * rollback restores.
     */
    private fun toggleBusiness(
        call: suspend (String) -> Unit,
        next: String,
        field: String,
        on: Boolean,
        old: ChatGroup,
    ) {
        screenModelScope.launch {
            // runCatching catches anything thrown inside call, including from the settings update
            // it performs.
            runCatching {
                call(next)
            }.onSuccess {
                // Persists chatGroup as it is when the call completes, not the value captured at
                // toggle time.
                _chatGroup.value?.let { persist(it) }
                GroupSyncNotifier.notifyBusinessConfigChanged(
                    groupId = groupId,
                    imGroupId = imGroupId,
                    changedBy = currentRole,
                    changes = listOf(
                        GroupSyncNotifier.FieldChange(field, on),
                    ),
                )
            }.onFailure { e ->
                rollback(old, e, field)
            }
        }
    }

    /** 开关提交失败：恢复旧设置并提示 */
    private fun rollback(old: ChatGroup, e: Throwable, field: String) {
        // The whole old object returns, so any other field changed since the toggle also reverts.
        _chatGroup.value = old
        // Shows the throwable's customMessage when present, otherwise the generic failure text.
        AppToast.show(e.customMessage ?: "操作失败")
    }

    private fun updateLocal(flow: MutableStateFlow<ChatGroup?>, updated: ChatGroup) {
        flow.value = updated
    }

    private fun persistAsync(group: ChatGroup) {
        screenModelScope.launch { persist(group) }
    }

    private suspend fun persist(group: ChatGroup) {
        // Without a current actor persistence is skipped silently and the local value stays.
        val actor = GroupSyncService.currentActor ?: return
        // Failures are swallowed and logged only in debug builds.
        runCatchingPrimitive {
            GroupSyncService.updateSettings(actor, imGroupId, group)
        }.onFailure { e ->
            if (AppConfig.App.debug) AppLogger.i("🟡 [GroupManagement] persist failed: ${formatThrowable(e)}")
        }
    }

    /** 删除会话回调：失败时仅打印调试日志 */
    private class DeleteConversationCallback : OpenIMLoginCallback {
        /**
         * Success needs no action; only errors are reported.
         */
        override fun onSuccess(data: String?) {}
        override fun onError(code: Int, error: String) {
            if (AppConfig.App.debug) println("🟡 [GroupManagement] 删除会话失败: $code $error")
        }
    }

    /** 事件收集器：群信息变更/群设置同步时刷新本地状态 */
    private inner class SyncEventCollector : FlowCollector<AppEvent> {
        override suspend fun emit(value: AppEvent) {
            when (value) {
                is AppEvent.GroupSettingsSynced -> {
                    // The "sg_" prefix is stripped before comparing, so for groupId "123" both
                    // "sg_123" and "123" trigger a reload; other groups are ignored.
                    if (value.groupId.removePrefix("sg_") == groupId) {
                        if (AppConfig.App.debug) {
                            println("🟢 [GroupManagement] 收到 GroupSettingsSynced groupId=${value.groupId} → loadFromCache")
                        }
                        loadFromCache()
                    }
                }
                is AppEvent.GroupInfoChanged -> {
                    // Group info events are matched on info.groupID with the same prefix rule.
                    if (value.info.groupID.removePrefix("sg_") == groupId) {
                        if (AppConfig.App.debug) {
                            println("🟢 [GroupManagement] 收到 GroupInfoChanged groupId=${value.info.groupID} → loadFromCache")
                        }
                        loadFromCache()
                    }
                }
                else -> {}
            }
        }
    }
}
