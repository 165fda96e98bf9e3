/*
 * Holds the state of a group profile page as StateFlows and keeps it current from three sources.
 * On creation it launches a server refresh (group info, then member list) and starts collecting
 * app events, and matching sync events re-read the group row from the local database. Each update
 * copies the current profile and overlays only non-blank or parseable fields, so constructor
 * values survive until better data arrives. applyJoin submits a join request, guarded by the
 * applying and applied flags.
 */
package com.telravo.app.features.group

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 群聊信息页 ScreenModel
 *
 * 职责：
 * - 从服务端 getInfo + getMemberList 刷新群资料
 * - 通过 AppEventBus 监听 GroupSettingsSynced / GroupInfoChanged 推送更新立即响应
 * - 收到同步事件后从本地群表读取最新快照
 */
class GroupProfileScreenModel(
    rawGroupID: String,
    groupName: String,
    faceURL: String,
    memberCount: Int,
    introduction: String,
    isJoined: Boolean = false,
) : ScreenModel {

    /**
     * The "sg_" prefix is stripped once here, and event IDs are stripped the same way before
     * comparison. All API and database calls use this stripped ID.
     */
    internal val bizGroupId: String = normalize(rawGroupID)

    /**
     * A blank name falls back to the raw ID. The four members are fixed placeholders and remain on
     * screen if getMemberList fails.
     */
    private val _profile = MutableStateFlow(
        GroupProfileUI(
            groupID = rawGroupID,
            groupName = groupName.ifBlank { rawGroupID },
            faceURL = faceURL,
            memberCount = memberCount,
            introduction = introduction.ifBlank { "" },
            members = listOf(
                GroupProfileMember(userID = "owner", label = "群主"),
                GroupProfileMember("m1"),
                GroupProfileMember("m2"),
                GroupProfileMember("m3"),
            ),
            notices = emptyList(),
        )
    )
    val profile: StateFlow<GroupProfileUI> = _profile.asStateFlow()

    /** 是否已是群成员（由构造参数传入初始值） */
    private val _isJoined = MutableStateFlow(isJoined)
    val isJoined: StateFlow<Boolean> = _isJoined.asStateFlow()

    /** 申请加入中 */
    private val _isApplying = MutableStateFlow(false)
    val isApplying: StateFlow<Boolean> = _isApplying.asStateFlow()

    /**
     * 是否已申请加群。
     * 仅在 join() 成功后设置，防止重复申请。
     */
    private val _hasApplied = MutableStateFlow(false)
    /**
     * Never reset in this class, so after one successful join every later applyJoin call returns
     * immediately for the lifetime of this model.
     */
    val hasApplied: StateFlow<Boolean> = _hasApplied.asStateFlow()

    /**
     * The refresh and the event collector run as separate coroutines, so loadFromCache can run
     * while refreshFromServer is in progress. Whichever writes _profile last wins for the
     * overlapping fields.
     */
    init {
        screenModelScope.launch {
            refreshFromServer()
        }
        observeSyncEvents()
    }

    // =========================================================================
    // 同步事件监听
    // =========================================================================

    private fun observeSyncEvents() {
        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.GroupSettingsSynced -> {
                        // Example: with bizGroupId "42", both "sg_42" and "42" match. Events for
                        // other groups and all other event types are ignored.
                        if (event.groupId.removePrefix("sg_") == bizGroupId) {
                            if (AppConfig.App.debug) println("🟢 [$TAG] 收到 GroupSettingsSynced groupId=${event.groupId} → loadFromCache")
                            loadFromCache()
                        }
                    }

                    is AppEvent.GroupInfoChanged -> {
                        if (event.info.groupID.removePrefix("sg_") == bizGroupId) {
                            if (AppConfig.App.debug) println("🟢 [$TAG] 收到 GroupInfoChanged groupId=${event.info.groupID} → loadFromCache")
                            loadFromCache()
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    // =========================================================================
    // 数据加载
    // =========================================================================

    /**
     * 从本地群表读取最新群信息，更新当前资料。
     */
    private fun loadFromCache() {
        // Exceptions from the account or database calls are caught and only logged in debug
        // builds, leaving the profile unchanged. The early returns below leave loadFromCache
        // itself, because runCatching is inline, so a missing user, ID or row logs nothing.
        runCatching {
            val userId = AccountManager.currentServerUserId
            if (userId.isEmpty()) return
            if (bizGroupId.isEmpty()) return

            val cached = ChatDatabaseManager.getInstance().getGroupById(bizGroupId, userId) ?: return
            // Blank strings keep the previous value. memberSize "abc" keeps the current count,
            // while "12" sets 12. imGroupID tries openimGroupId, then groupNo, then the existing
            // value. The four config fields are copied unconditionally.
            _profile.value = _profile.value.copy(
                groupName = cached.groupName.ifBlank { _profile.value.groupName },
                faceURL = cached.portrait.ifBlank { _profile.value.faceURL },
                memberCount = cached.memberSize.toIntOrNull() ?: _profile.value.memberCount,
                introduction = cached.notice.ifBlank { _profile.value.introduction },
                imGroupID = cached.openimGroupId.ifBlank { cached.groupNo }.ifBlank { _profile.value.imGroupID },
                canViewBusinessCard = cached.canViewBusinessCard,
                configAudit = cached.configAudit,
                configInvite = cached.configInvite,
                memberType = cached.memberType,
            )
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [$TAG] loadFromCache 失败: ${e.message}")
        }
    }

    /**
     * 主动从服务端刷新群资料（getInfo）和成员列表（getMemberList）。
     */
    private suspend fun refreshFromServer() {
        // ── 群资料 ──
        try {
            // Group info and the member list are in separate try blocks, so a failed getInfo still
            // lets the member list load, and vice versa.
            val info = GroupApi.getInfo(bizGroupId)
            // Uses the same merge rule as loadFromCache.
            _profile.value = _profile.value.copy(
                groupName     = info.groupName.ifBlank { _profile.value.groupName },
                faceURL       = info.portrait.ifBlank { _profile.value.faceURL },
                memberCount   = info.memberSize.toIntOrNull() ?: _profile.value.memberCount,
                introduction  = info.notice.ifBlank { _profile.value.introduction },
                // openimGroupId 优先，其次 groupNo
                imGroupID     = info.openimGroupId.ifBlank { info.groupNo }.ifBlank { _profile.value.imGroupID },
                // 透传配置字段
                canViewBusinessCard = info.canViewBusinessCard,
                configAudit         = info.configAudit,
                configInvite        = info.configInvite,
                memberType          = info.memberType,
            )
            if (AppConfig.App.debug) println("🟢 [$TAG] refreshFromServer getInfo ok groupId=$bizGroupId")
        } catch (e: Exception) {
            // 非阻塞 fallback：刷新失败不影响已有 UI
            if (AppConfig.App.debug) println("🟡 [$TAG] refreshFromServer getInfo 失败: ${e.message}")
        }

        // ── 成员列表 ──
        try {
            // Only the first four returned members are shown. The debug log below reports the full
            // count.
            val members = GroupApi.getMemberList(bizGroupId)
            _profile.value = _profile.value.copy(
                members = members.take(4).map { m ->
                    val displayName = when {
                        // Display name priority is remark, then memberRemark, then nickname, then
                        // userId.
                        m.remark.isNotBlank()       -> m.remark
                        m.memberRemark.isNotBlank() -> m.memberRemark
                        m.nickname.isNotBlank()     -> m.nickname
                        else                        -> m.userId
                    }
                    // 为 master/owner 与 admin/manager 兜底中文名
                    val memberRole: String? = when (m.memberType.lowercase()) {
                        "master", "owner" -> displayName.ifBlank { "群主" }
                        "admin", "manager" -> displayName.ifBlank { "管理员" }
                        else -> null
                    }
                    // The role fallback applies only when displayName is blank, which means userId
                    // is blank too. An owner with nickname "A" is labelled "A", and an owner with
                    // every field blank is labelled 群主.
                    GroupProfileMember(
                        userID     = m.userId,
                        faceURL    = m.portrait,
                        label      = memberRole ?: displayName,
                        memberType = m.memberType,
                    )
                },
            )
            if (AppConfig.App.debug) println("🟢 [$TAG] refreshFromServer getMemberList ok count=${members.size}")
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] refreshFromServer getMemberList 失败: ${e.message}")
        }
    }

    /**
     * 申请加入群聊
     *
     * 先获取群的 configAudit，再随申请一起提交。
     */
    fun applyJoin(reason: String = "申请加入") {
        // 防重复：已申请过 或 正在申请中 → 直接忽略
        if (bizGroupId.isBlank() || _isApplying.value || _hasApplied.value) return

        // The flag is set before launching, so a second call made before the coroutine starts is
        // already rejected by the guard above.
        _isApplying.value = true
        screenModelScope.launch {
            try {
                // 先 refresh=true 拿最新 configAudit
                val groupInfo = runCatching { GroupApi.getInfo(bizGroupId) }.getOrNull()
                // A failed getInfo is swallowed by runCatching, and the join is still sent with
                // audit "N".
                val audit = groupInfo?.configAudit ?: "N"
                // If join throws, _hasApplied stays false, so the user can try again.
                GroupApi.join(
                    groupId     = bizGroupId,
                    source      = "search",
                    configAudit = audit,
                    reason      = reason,
                )
                _hasApplied.value = true   // 标记已申请，防止重复提交
                if (AppConfig.App.debug) println("🟢 [$TAG] joinGroup ok groupId=$bizGroupId configAudit=$audit")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] joinGroup 失败: ${e.message}")
            } finally {
                // Cleared on both success and failure. Further calls are re-enabled only if
                // _hasApplied was not set.
                _isApplying.value = false
            }
        }
    }

    companion object {
        private const val TAG = "GroupProfile"
        /**
         * Strips a single leading "sg_". An ID without that prefix is returned unchanged.
         */
        private fun normalize(raw: String): String = raw.removePrefix("sg_")
    }
}
