package com.telravo.app.features.group.management

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.group.GroupSyncNotifier
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 群管理 ScreenModel
 *
 * 状态管理：StateFlow。乐观更新：修改前快照 old，立即 update，后台调接口；失败只把本次修改的字段回滚为 old 中的值。
 */
class GroupManagementScreenModel(rawGroupId: String, private val conversationID: String = "") : ScreenModel {

    /** 归一化后的群号（用于 API / 表查询） */
    private val groupId: String = normalize(rawGroupId)
    /** IM SDK 原始 groupID（可能含 sg_ 前缀） */
    private val imGroupId: String = rawGroupId

    /**
     * Starts with only the normalized id, so the flow is never null. Cache and network results
     * replace the whole value later.
     */
    private val _chatGroup = MutableStateFlow(ChatGroup(groupId = groupId))
    /** ChatGroup 流：本地缓存与接口返回 */
    val chatGroup: StateFlow<ChatGroup> = _chatGroup.asStateFlow()

    /** TopBar 是否进入滚动态 */
    private val _headerScrolled = MutableStateFlow(false)
    val headerScrolled: StateFlow<Boolean> = _headerScrolled.asStateFlow()

    /** 群一次性事件：解散群后通知调用方 finish */
    private val _finish = MutableStateFlow(false)
    val finish: StateFlow<Boolean> = _finish.asStateFlow()

    fun updateHeaderScrolled(scrolled: Boolean) {
        if (_headerScrolled.value != scrolled) _headerScrolled.value = scrolled
    }

    /**
     * StateFlow keeps its last value, so a collector that subscribes again would see true again.
     * The screen must call this after acting on finish.
     */
    fun onFinishHandled() {
        _finish.value = false
    }

    private val _avatarUploading = MutableStateFlow(false)
    /** 群头像上传中状态 */
    val avatarUploading: StateFlow<Boolean> = _avatarUploading.asStateFlow()

    /** 从本地数据库加载已持久化的 ChatGroup 数据 */
    private fun loadFromCache() {
        val userId = AccountManager.getCurrentServerUserId()
        // Rows are keyed by both group id and user id, so the lookup is skipped when either is
        // empty.
        if (userId.isEmpty() || groupId.isEmpty()) return
        runCatching {
            val cached = ChatDatabaseManager.getInstance().getGroupById(groupId, userId)
            if (cached != null) {
                _chatGroup.value = cached
            }
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [$TAG] loadFromCache 失败: ${e.message}")
        }
    }

    init {
        // The cache is read synchronously first, so the screen has stored data before the network
        // result arrives. refreshInfo then overwrites it.
        loadFromCache()
        refreshInfo()
        observeSyncEvents()
    }

    /**
     * 从多个 API 拉取群信息，合并为完整的 ChatGroup 数据。
     *
     * 分别调用：
     * - GroupApi.getInfo → 获取群基础信息
     * - GroupApi.getMemberList → 遍历成员列表提取当前用户的 memberType
     */
    fun refreshInfo() {
        // groupId is empty when rawGroupId is empty or is exactly "sg_".
        if (groupId.isEmpty()) return
        screenModelScope.launch {
            // 1. 获取基础群信息
            runCatching { GroupApi.getInfo(groupId, true) }
                .onSuccess { group -> _chatGroup.value = group }
                .onFailure { e ->
                    if (AppConfig.App.debug) println("🟡 [$TAG] getInfo 失败: ${e.message}")
                }

            // 2. 仅在 memberType 为空时兜底拉取成员列表，提取当前用户的 memberType
            if (_chatGroup.value.memberType.isNotEmpty()) return@launch

            runCatching { GroupApi.getMemberList(groupId) }
                .onSuccess { members ->
                    val currentUserId = AccountManager.getCurrentServerUserId()
                    val me = members.find { it.userId == currentUserId }
                    if (me != null && me.memberType.isNotEmpty()) {
                        // Copies from the current value rather than the getInfo result, so only
                        // memberType changes.
                        _chatGroup.value = _chatGroup.value.copy(memberType = me.memberType)
                        if (AppConfig.App.debug) {
                            println("🟢 [$TAG] 从成员列表回填 memberType=${me.memberType} userId=$currentUserId")
                        }
                    }
                }
        }
    }

        /** 监听群资料同步广播，更新本地状态 */
    private fun observeSyncEvents() {
        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.GroupSettingsSynced -> {
                        // Events are matched on the normalized id. An event carrying an "sg_" id
                        // is never matched.
                        if (event.groupId == groupId) {
                            val cached = runCatching {
                                ChatDatabaseManager.getInstance().getGroupById(groupId, AccountManager.getCurrentServerUserId())
                            }.getOrNull()
                            // A null or failed read keeps the current state instead of clearing
                            // it.
                            if (cached != null) _chatGroup.value = cached
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /** 修改群聊名称（乐观更新 + 失败回滚） */
    fun editGroupName(newName: String) {
        val trimmed = newName.trim()
        // Whitespace-only names are rejected. The trimmed name is compared, so "  A " is a no-op
        // when the name is already "A".
        if (trimmed.isEmpty() || trimmed == _chatGroup.value.groupName) return
        val old = _chatGroup.value
        // 1. 立即乐观更新本地
        _chatGroup.value = old.copy(groupName = trimmed)
        // 2. 后台调接口
        screenModelScope.launch {
            runCatching { GroupApi.editGroupName(groupId, trimmed) }
                .onSuccess {
                    // Persists the latest state, not just this field, so any other pending
                    // optimistic edit is written too; if that edit fails, rollback persists again.
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBasicInfoChanged(groupId, imGroupId, trimmed)
                    AppToast.show("修改成功")
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(groupName = old.groupName), e, "群名称") }
        }
    }

    /** 修改群头像（乐观更新 + 失败回滚） */
    fun editPortrait(newPortrait: String) {
        // Unlike the name, the portrait is not trimmed before comparing or sending.
        if (newPortrait.isEmpty() || newPortrait == _chatGroup.value.portrait) return
        val old = _chatGroup.value
        _chatGroup.value = old.copy(portrait = newPortrait)
        screenModelScope.launch {
            runCatching { GroupApi.editPortrait(groupId, newPortrait) }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBasicInfoChanged(groupId, imGroupId, faceURL = newPortrait)
                    AppToast.show("修改成功")
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(portrait = old.portrait), e, "群头像") }
        }
    }

    /** 修改群头像（上传中不重复触发） */
    fun changeAvatar(photoId: String, fileName: String = "group_avatar.jpg") {
        if (groupId.isEmpty()) return
        // Guards against re-entry while an upload is running. The flag is cleared at the end of
        // the coroutine in both outcomes.
        if (_avatarUploading.value) return
        _avatarUploading.value = true
        screenModelScope.launch {
            runCatching { GroupApi.editPortrait(groupId, photoId) }
                .onSuccess {
                    _chatGroup.value = _chatGroup.value.copy(portrait = photoId)
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBasicInfoChanged(groupId, imGroupId, faceURL = photoId)
                    AppToast.show("修改成功")
                }
                .onFailure { e ->
                    if (AppConfig.App.debug) println("🟡 [$TAG] 修改群头像失败: ${e.message}")
                    // Shows the server-supplied message when there is one.
                    AppToast.show(e.message ?: "更换失败，请重试")
                }
            // Reached after success and after failure, because runCatching absorbs the exception.
            _avatarUploading.value = false
        }
    }

    /** 修改群公告（乐观更新 + 失败回滚） */
    fun editNotice(newNotice: String) {
        val trimmed = newNotice.trim()
        // There is no empty check, so a blank input clears the notice.
        if (trimmed == _chatGroup.value.notice) return
        val old = _chatGroup.value
        _chatGroup.value = old.copy(notice = trimmed)
        screenModelScope.launch {
            runCatching { GroupApi.editNotice(groupId, trimmed) }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBasicInfoChanged(groupId, imGroupId, notification = trimmed)
                    AppToast.show("修改成功")
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(notice = old.notice), e, "群公告") }
        }
    }

    /** 当前用户群角色（memberType） */
    private val currentRole: String get() = _chatGroup.value.memberType

    // ──────────────── 设置开关修改（乐观更新 + 失败回滚） ────────────────

    /**
     * "是/否" 业务开关通用处理：
     * 1. 与当前值比较，相同则直接返回
     * 2. 乐观更新本地
     * 3. 调接口；失败回滚
     *
     * Boolean 业务开关共享的乐观更新模板。
     */
    private fun toggleBusiness(
        label: String,
        newVal: Boolean,
        current: String,
        update: (ChatGroup, String) -> ChatGroup,
        apply: suspend (String) -> Unit,
        trueValue: String = "Y",
        falseValue: String = "N"
    ) {
        // Maps the boolean to its stored string. With trueValue="N" and falseValue="Y"
        // (editConfigSpeakForbidden), on=true stores "N".
        val newValue = if (newVal) trueValue else falseValue
        // Compares against the stored string. If the field is still empty because the group has
        // not loaded, any toggle goes through.
        if (newValue == current) return
        val old = _chatGroup.value
        _chatGroup.value = update(old, newValue)
        screenModelScope.launch {
            runCatching { apply(newValue) }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange(label, newVal))
                    )
                }
                .onFailure { e -> rollback(update(_chatGroup.value, current), e, label) }
        }
    }

    /** 置顶公告 */
    fun editNoticeTop(on: Boolean) =
        toggleBusiness("noticeTop", on, _chatGroup.value.noticeTop,
            { group, v -> group.copy(noticeTop = v) }, { v -> GroupApi.editNoticeTop(groupId, v) })

    /** 禁言审核 */
    fun editConfigAudit(on: Boolean) =
        toggleBusiness("configAudit", on, _chatGroup.value.configAudit,
            { group, v -> group.copy(configAudit = v) }, { v -> GroupApi.editConfigAudit(groupId, v) })

    /** 全员禁言：开启时 configSpeak=N，关闭时 configSpeak=Y */
    fun editConfigSpeakForbidden(on: Boolean) =
        toggleBusiness("configSpeak", on, _chatGroup.value.configSpeak,
            { group, v -> group.copy(configSpeak = v) }, { v -> GroupApi.editConfigSpeak(groupId, v) },
            trueValue = "N", falseValue = "Y")

    /** 成员改昵称 */
    fun editConfigNickname(on: Boolean) =
        toggleBusiness("configNickname", on, _chatGroup.value.configNickname,
            { group, v -> group.copy(configNickname = v) }, { v -> GroupApi.editConfigNickname(groupId, v) })

    /** 成员邀请 */
    fun editConfigInvite(on: Boolean) =
        toggleBusiness("configInvite", on, _chatGroup.value.configInvite,
            { group, v -> group.copy(configInvite = v) }, { v -> GroupApi.editConfigInvite(groupId, v) })

    /** 群成员保护：N=开，Y=关 */
    fun editMemberProtect(on: Boolean) {
        // This mapping is inverted: on=true stores "N" and on=false stores "Y".
        val newValue = if (on) "N" else "Y"
        val old = _chatGroup.value
        if (newValue == old.canViewBusinessCard) return
        // 1. 乐观更新
        _chatGroup.value = old.copy(canViewBusinessCard = newValue)
        // 2. 后台调接口并持久化
        screenModelScope.launch {
            runCatching { GroupApi.setCanViewBusinessCard(groupId, newValue) }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange("canViewBusinessCard", on))
                    )
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(canViewBusinessCard = old.canViewBusinessCard), e, "群成员保护") }
        }
    }

    /** 允许扫描加群 */
    fun editPrivacyScan(on: Boolean) =
        toggleBusiness("privacyScan", on, _chatGroup.value.privacyScan,
            { group, v -> group.copy(privacyScan = v) }, { v -> GroupApi.editPrivacyScan(groupId, v) })

    /** 允许群号搜索 */
    fun editPrivacyNo(on: Boolean) =
        toggleBusiness("privacyNo", on, _chatGroup.value.privacyNo,
            { group, v -> group.copy(privacyNo = v) }, { v -> GroupApi.editPrivacyNo(groupId, v) })

    /** 允许群聊名搜索 */
    fun editPrivacyName(on: Boolean) =
        toggleBusiness("privacyName", on, _chatGroup.value.privacyName,
            { group, v -> group.copy(privacyName = v) }, { v -> GroupApi.editPrivacyName(groupId, v) })

    /** 红包（发送方）总开关 */
    fun editConfigPacket(on: Boolean) =
        toggleBusiness("configPacket", on, _chatGroup.value.configPacket,
            { group, v -> group.copy(configPacket = v) }, { v -> GroupApi.editConfigPacket(groupId, v) })

    /** 红包（接收方）总开关 */
    fun editConfigReceive(on: Boolean) =
        toggleBusiness("configReceive", on, _chatGroup.value.configReceive,
            { group, v -> group.copy(configReceive = v) }, { v -> GroupApi.editConfigReceive(groupId, v) })

    /** 红包（接收方）指定人开关，仅处理关闭 */
    fun editConfigReceiveWhitelist(on: Boolean) {
        // Only switching off is handled. A request to switch on is dropped without any state
        // change.
        if (on) return
        toggleBusiness("configReceiveWhitelist", false, _chatGroup.value.configReceiveWhitelist,
            { group, v -> group.copy(configReceiveWhitelist = v) }, { v -> GroupApi.editConfigReceiveWhitelist(groupId, v) })
    }

    /** 金额保护 */
    fun editConfigAmount(on: Boolean) =
        toggleBusiness("configAmount", on, _chatGroup.value.configAmount,
            { group, v -> group.copy(configAmount = v) }, { v -> GroupApi.editConfigAmount(groupId, v) })

    /** 关闭红包延时到账 */
    fun disableConfigPacketDelay() {
        // Acts only when the value is exactly "Y". An empty or any other value is left untouched.
        if (_chatGroup.value.configPacketDelay != "Y") return
        val old = _chatGroup.value
        _chatGroup.value = old.copy(configPacketDelay = "N")
        screenModelScope.launch {
            runCatching { GroupApi.editConfigPacketDelay(groupId, "N") }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange("configPacketDelay", false))
                    )
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(configPacketDelay = old.configPacketDelay), e, "红包延时到账") }
        }
    }

    fun enableConfigPacketDelay(minutes: String) {
        // Enabling requires both the current status to be other than "Y" and non-blank minutes.
        // Otherwise nothing changes.
        if (_chatGroup.value.configPacketDelay == "Y") return
        val normalized = minutes.trim()
        if (normalized.isEmpty()) return
        val old = _chatGroup.value
        // Both fields are set together, so a rollback restores both.
        _chatGroup.value = old.copy(
            configPacketDelay = "Y",
            configPacketDelayMinutes = normalized
        )
        screenModelScope.launch {
            runCatching { GroupApi.editConfigPacketDelay(groupId, "Y", normalized) }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange("configPacketDelay", true))
                    )
                    AppToast.show("设置成功")
                }
                .onFailure { e ->
                    rollback(
                        _chatGroup.value.copy(
                            configPacketDelay = old.configPacketDelay,
                            configPacketDelayMinutes = old.configPacketDelayMinutes
                        ),
                        e, "红包延时到账"
                    )
                }
        }
    }

    fun editConfigPacketDelayMinutes(minutes: String) {
        val normalized = minutes.trim()
        if (normalized.isEmpty() || normalized == _chatGroup.value.configPacketDelayMinutes) return
        val old = _chatGroup.value
        _chatGroup.value = old.copy(configPacketDelayMinutes = normalized)
        screenModelScope.launch {
            runCatching {
                // Read after the optimistic update. An empty status is sent as "Y", so changing
                // the minutes on a group whose status is not loaded also sends it as enabled.
                val status = _chatGroup.value.configPacketDelay.ifEmpty { "Y" }
                GroupApi.editConfigPacketDelay(groupId, status, normalized)
            }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange("configPacketDelayMinutes", null))
                    )
                    AppToast.show("修改成功")
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(configPacketDelayMinutes = old.configPacketDelayMinutes), e, "延时到账分钟") }
        }
    }

    /** 显示群媒体 */
    fun editConfigMedia(on: Boolean) =
        toggleBusiness("configMedia", on, _chatGroup.value.configMedia,
            { group, v -> group.copy(configMedia = v) }, { v -> GroupApi.editConfigMedia(groupId, v) })

    /** 群头衔管理 */
    fun editConfigTitle(on: Boolean) =
        toggleBusiness("configTitle", on, _chatGroup.value.configTitle,
            { group, v -> group.copy(configTitle = v) }, { v -> GroupApi.editConfigTitle(groupId, v) })

    /** 允许成员拨打视频/语音 */
    fun editConfigCall(on: Boolean) =
        toggleBusiness("configCall", on, _chatGroup.value.configCall,
            { group, v -> group.copy(configCall = v) }, { v -> GroupApi.editConfigCall(groupId, v) })

    /** 群打赏开关 */
    fun editConfigReward(on: Boolean) {
        val newValue = if (on) "Y" else "N"
        val old = _chatGroup.value
        if (newValue == old.configReward) return
        _chatGroup.value = old.copy(configReward = newValue)
        screenModelScope.launch {
            runCatching { GroupApi.editConfigReward(groupId, newValue) }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange("configReward", on))
                    )
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(configReward = old.configReward), e, "打赏开关") }
        }
    }

    /** 群打赏金额（通过 editConfigReward 连同开关状态一起提交） */
    fun editRewardAmount(amount: String) {
        val trimmed = amount.trim()
        if (trimmed.isEmpty() || trimmed == _chatGroup.value.configRewardAmount) return
        val old = _chatGroup.value
        _chatGroup.value = old.copy(configRewardAmount = trimmed)
        screenModelScope.launch {
            runCatching {
                // Same rule as the delay minutes: the amount is always sent with a status, and an
                // empty status is sent as "Y".
                val status = _chatGroup.value.configReward.ifEmpty { "Y" }
                GroupApi.editConfigReward(groupId, status, trimmed)
            }
                .onSuccess {
                    persist(_chatGroup.value)
                    GroupSyncNotifier.notifyBusinessConfigChanged(
                        groupId, imGroupId, currentRole,
                        listOf(GroupSyncNotifier.FieldChange("configRewardAmount", null))
                    )
                    AppToast.show("修改成功")
                }
                .onFailure { e -> rollback(_chatGroup.value.copy(configRewardAmount = old.configRewardAmount), e, "打赏金额") }
        }
    }

    // ──────────────── 解散群 ────────────────

    /**
     * 解散群聊：
     * 1. 校验：仅群主可解散（memberType == "master"）
     * 2. 解散成功后删除 IM 会话 + 发 _finish 信号给 Screen 层
     */
    fun dismissGroup() {
        if (groupId.isEmpty()) return
        // Checked against the locally held memberType, which may come from the cache or be empty
        // if no source supplied it.
        if (_chatGroup.value.memberType != "master") {
            AppToast.show("仅群主可解散")
            return
        }
        screenModelScope.launch {
            runCatching { GroupApi.logout(groupId) }
                .onSuccess {
                    AppToast.show("群聊已解散")
                    // Runs before finish is set, so the local snapshot is removed and
                    // ConversationDeleted is posted before the screen closes.
                    deleteConversation()
                    _finish.value = true  // 通知 Screen 层 finish
                }
                .onFailure { e ->
                    if (AppConfig.App.debug) println("🟡 [$TAG] dismissGroup 失败: ${e.message}")
                    AppToast.show("操作失败")
                }
        }
    }

    /** 删除 IM 会话 */
    private fun deleteConversation() {
        val cid = resolveConversationID()
        // Without an id nothing is deleted and no ConversationDeleted event is posted.
        if (cid.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解散群聊后删除会话：会话 ID 为空，跳过")
            return
        }
        // 1. 清除本地会话快照
        runCatching { ChatDatabaseManager.getInstance().deleteConversationSnapshot(cid) }
            .onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [$TAG] 删除会话快照失败: ${e.message}")
            }
        // 2. 删除 OpenIM 会话 + 消息
        OpenIMConversationManager.deleteConversationAndDeleteAllMsg(
            cid,
            object : OpenIMLoginCallback {
                // The IM deletion result only reaches the log. The steps that follow do not wait
                // for it.
                override fun onSuccess(data: String?) {
                    if (AppConfig.App.debug) println("🟢 [$TAG] IM 会话删除成功")
                }
                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] IM 会话删除失败: code=$code, error=$error")
                }
            }
        )
        // 3. 广播，让会话列表等其他组件刷新
        AppEventBus.post(AppEvent.ConversationDeleted(cid))
    }

    /**
     * 解析当前会话 ID：优先使用构造时传入的值，否则根据群 ID 反查。
     */
    private fun resolveConversationID(): String {
        // Resolution order: the constructor value first, then a lookup by session type 3, then by
        // session type 2. A failed lookup counts as "".
        if (conversationID.isNotEmpty()) return conversationID
        // 先按会话类型 3 反查，再按会话类型 2 反查
        val bySG = runCatching {
            OpenIMConversationManager.getConversationIDBySessionType(groupId, 3)
        }.getOrDefault("")
        if (bySG.isNotEmpty()) return bySG
        return runCatching {
            OpenIMConversationManager.getConversationIDBySessionType(groupId, 2)
        }.getOrDefault("")
    }

    // ──────────────── 持久化 ────────────────

    /** 持久化到本地数据库（失败仅记录日志） */
    private fun persist(group: ChatGroup) {
        runCatching {
            val currentUserId = AccountManager.getCurrentServerUserId()
            // Stored rows are read back by (groupId, userId), so an empty current is filled with
            // the signed-in user id. This lets loadFromCache find the row.
            val finalGroup = if (group.current.isEmpty()) group.copy(current = currentUserId) else group
            ChatDatabaseManager.getInstance().insertGroup(finalGroup)
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [$TAG] persist 失败: ${e.message}")
        }
    }

    /** 通用失败回滚：恢复旧值 + 记录日志 */
    private fun rollback(old: ChatGroup, err: Throwable, label: String) {
        // Restores and persists the given state, in which only the failed edit's fields are
        // reverted, and only logs the error; no toast is shown.
        _chatGroup.value = old
        persist(old)
        if (AppConfig.App.debug) println("🟡 [$TAG] $label 修改失败: ${err.message}")
    }

    companion object {
        private const val TAG = "GroupManagement"

        /** 去掉 IM 群号的 sg_ 前缀 */
        private fun normalize(raw: String): String = raw.removePrefix("sg_")
    }
}
