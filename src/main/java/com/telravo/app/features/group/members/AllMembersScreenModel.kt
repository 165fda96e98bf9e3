/*
 * Backs the all-members screen of a group: it loads members from the business server, adds friend
 * remarks and OpenIM mute end times, adds platform coin balances for owners, and publishes a
 * sorted list through StateFlows. Permission helpers compare the caller's member type with the
 * target's normalised type to decide which actions the UI may offer. Management actions call the
 * server first, then issue role changes and kicks to OpenIM without waiting for its callback, and
 * patch the local list in place. The isOperating flag lets only one action run at a time, and
 * isLoading does the same for loads, which also rerun on GroupSettingsSynced events for this
 * group.
 */
package com.telravo.app.features.group.members

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.GroupMember
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.HanPinyin
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 群全员通讯录 ViewModel
 *
 * @param rawGroupId 服务端完整群ID（含sg_前缀）
 * @param currentMemberType 当前用户身份类型（'1'/'2'/'member'）
 */
class AllMembersScreenModel(
    rawGroupId: String,
    private val currentMemberType: String,
) : ScreenModel {

    companion object {
        private const val TAG = "AllMembers"
        private const val ROLE_MEMBER = 20   // OpenIM 普通成员角色级别
        private const val ROLE_ADMIN  = 60   // OpenIM 群管理员角色级别
    }

    /** 服务端业务ID（去sg_前缀），用于 URL 路径 */
    val bizGroupId = rawGroupId.removePrefix("sg_")
    /** IM 用完整ID（含sg_前缀） */
    val imGroupId  = rawGroupId

    /**
     * Holds rows already normalised by toUI and ordered by sortedMembers; every action replaces
     * the whole list rather than changing items in place.
     */
    private val _members    = MutableStateFlow<List<AllMemberItemUI>>(emptyList())
    val members: StateFlow<List<AllMemberItemUI>> = _members.asStateFlow()

    private val _isLoading  = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Guards the management actions: while it is true, kickMember, setAdmin, cancelAdmin and
     * muteMember return at once, so a second tap is dropped, not queued.
     */
    private val _isOperating = MutableStateFlow(false)
    val isOperating: StateFlow<Boolean> = _isOperating.asStateFlow()

    /**
     * Only stored here; nothing in this class filters the members by it.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    fun updateQuery(q: String) { _searchQuery.value = q }

    /**
     * Matched case-insensitively on the caller-supplied type, where '1' also counts as owner;
     * every type that passes here also passes isManager.
     */
    val isOwner: Boolean get() = currentMemberType.lowercase() in listOf("master", "owner", "1")
    val isManager: Boolean get() = currentMemberType.lowercase() in listOf("master", "owner", "manager", "admin", "1", "2")

    /**
     * True only when the caller is a manager, the target is not the caller and the target is not
     * the owner; managers may act only on plain members, while the owner may also act on managers.
     * For example, a caller of type '2' against a target of type 'manager' gets false.
     */
    fun canSwipe(target: AllMemberItemUI): Boolean {
        if (!isManager) return false
        if (target.userId == currentUserId) return false
        val type = target.memberType.lowercase()
        if (type in listOf("master", "owner")) return false
        return isOwner || type !in listOf("manager", "admin")
    }

    /**
     * Kicking follows exactly the swipe rules.
     */
    fun canKick(target: AllMemberItemUI): Boolean = canSwipe(target)

    /**
     * Only the owner may promote, and only targets whose type is blank or member; rows built by
     * toUI always carry master, manager or member.
     */
    fun canSetAdmin(target: AllMemberItemUI): Boolean {
        if (!isOwner) return false
        if (target.userId == currentUserId) return false
        return target.memberType.lowercase() in listOf("", "member")
    }

    /**
     * The caller is not excluded by id, but a row of type master never passes the type test.
     */
    fun canCancelAdmin(target: AllMemberItemUI): Boolean {
        if (!isOwner) return false
        return target.memberType.lowercase() in listOf("manager", "admin")
    }

    /**
     * Same rules as canSwipe, kept as a separate entry point for the mute action.
     */
    fun canMute(target: AllMemberItemUI): Boolean {
        if (!isManager) return false
        if (target.userId == currentUserId) return false
        val type = target.memberType.lowercase()
        if (type in listOf("master", "owner")) return false
        return isOwner || type !in listOf("manager", "admin")
    }

    /**
     * muteEndTime is in seconds, so it is compared with the current time in seconds; an end time
     * of 0 always reads as not muted.
     */
    fun isMuted(target: AllMemberItemUI): Boolean {
        return target.muteEndTime > currentTimestampSec()
    }

    /**
     * Both start on construction and run in screenModelScope, so they stop when the screen model
     * is disposed.
     */
    init {
        loadMembers()
        observeSyncEvents()
    }

    // 监听群设置变更事件，收到后重新拉取成员列表
    private fun observeSyncEvents() {
        screenModelScope.launch {
            // Events for other groups are ignored; the comparison uses bizGroupId, the id without
            // the sg_ prefix.
            AppEventBus.events.collect { event ->
                if (event is AppEvent.GroupSettingsSynced && event.groupId == bizGroupId) {
                    if (AppConfig.App.debug) println("🟢 [$TAG] 收到 GroupSettingsSynced groupId=${event.groupId} → loadMembers")
                    // If a load is already running, this call is skipped by the isLoading guard.
                    loadMembers()
                }
            }
        }
    }

    fun loadMembers() {
        // Overlapping calls are dropped; isLoading is reset in finally, so a failed load does not
        // block later ones.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                // 依次获取：业务好友列表（用于显示备注）、群成员列表、OpenIM 禁言状态
                val friends    = FriendApi.getFriendList()
                // Friends with a blank remark are filtered out, so toUI falls back to the member's
                // own names for them.
                val remarkById = friends.associateBy { it.userId }.mapValues { it.value.remark }.filter { it.value.isNotBlank() }
                val imdkMembers = GroupApi.getMemberList(bizGroupId)
                // When OpenIM reports an error this is an empty map, and every member then shows
                // as not muted.
                val muteMap    = fetchMuteStatusMap()

                var ui = imdkMembers.map { m ->
                    toUI(m, muteEndTime = muteMap[m.userId] ?: 0L,
                        friendRemark = remarkById[m.userId] ?: "")
                }
                // Balances are fetched only for owners; for other callers platformBalance keeps
                // whatever value AllMemberItemUI starts with.
                if (isOwner) ui = loadPlatformCoins(ui)

                _members.value = sortedMembers(ui)
            } catch (e: Exception) {
                // A failure in the friend or member calls leaves the previously published list
                // untouched.
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载成员失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 仅群主可调用，从 /wallet/group/{id}/member_coins 并入平台币 */
    private suspend fun loadPlatformCoins(list: List<AllMemberItemUI>): List<AllMemberItemUI> {
        return try {
            // Exceptions are not passed to the caller: every path returns the input list with
            // platformBalance set on each row.
            val resp = ToolsRequest.get("/wallet/group/$bizGroupId/member_coins")
            if (!resp.isSuccess) {
                // On a failed response every row shows err: followed by the response code instead
                // of a balance.
                list.map { it.copy(platformBalance = "err:${resp.code}") }
            } else {
                // data 为 JsonNull 时不解析
                val data = resp.dataElement()
                val coinsData = if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement<WalletGroupMemberCoinsRsp>(data)
                val members = coinsData?.members
                // A missing members list shows 'null', an empty one shows 'empty', and users
                // absent from a non-empty list show 0.00.
                when {
                    members == null -> list.map { it.copy(platformBalance = "null") }
                    members.isEmpty() -> list.map { it.copy(platformBalance = "empty") }
                    else -> {
                        val coinsMap = members.associate { it.userId to it.platformBalance }
                        list.map { it.copy(platformBalance = coinsMap[it.userId] ?: "0.00") }
                    }
                }
            }
        } catch (e: Exception) {
            // The exception text is cut to its first ten characters after the ex: marker.
            list.map { it.copy(platformBalance = "ex:${e.message?.take(10)}") }
        }
    }

    /** 从本地数据库加载好友备注映射 userId → remark */
    private fun loadFriendRemarkMap(): Map<String, String> = try {
        val userId = AccountManager.currentServerUserId
        val friends = ChatDatabaseManager.getInstance().getAllFriends(userId)
        AppLogger.crash(TAG, "FriendRemarks: userId=$userId total=${friends.size} withRemark=${friends.count { it.remark.isNotBlank() }}")
        friends.associate { it.userId to it.remark }.filterValues { it.isNotBlank() }
    } catch (e: Exception) {
        AppLogger.crash(TAG, "FriendRemarks FAILED: ${e.message}")
        emptyMap()
    }

    /**
     * 从 OpenIM SDK 获取群成员列表，构建禁言状态映射
     * muteEndTime 由毫秒换算为秒级时间戳
     */
    private suspend fun fetchMuteStatusMap(): Map<String, Long> = suspendCoroutine { cont ->
        OpenIMGroupManager.getGroupMemberList(imGroupId, 0, 0, 2000, object : OpenIMLoginCallback {
            // Turns the callback into a suspending result; each path resumes the continuation
            // once, because resuming it twice would throw.
            override fun onSuccess(data: String?) {
                val members = OpenIMGroupParser.parseGroupMemberList(data)
                // Converts milliseconds to seconds, e.g. 1700000000123 becomes 1700000000, so
                // values match currentTimestampSec; for a repeated userID the last entry wins.
                val muteMap = members.associate { it.userID to it.muteEndTime / 1000 }
                cont.resume(muteMap)
            }
            override fun onError(code: Int, error: String) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 获取OpenIM禁言状态失败: code=$code error=$error")
                cont.resume(emptyMap())
            }
        })
    }

    /**
     * Example: with no friend remark, a blank memberRemark and nickname 'Li', the display name is
     * 'Li' and the section comes from computeSection('Li'); a memberType of '1' becomes master.
     */
    private fun toUI(model: GroupMember, muteEndTime: Long = 0L, friendRemark: String = ""): AllMemberItemUI {
        // 群显示名优先级：备注（friendRemark）> 群成员自设群名（memberRemark）> 昵称（nickname）> userId
        val displayName = friendRemark.ifBlank {
            model.memberRemark.ifBlank { model.nickname.ifBlank { model.userId } }
        }
        // memberType 统一转小写后归一为 master / manager / member
        val memberType = when (model.memberType.lowercase()) {
            "master", "owner", "1" -> "master"
            "admin", "manager", "2" -> "manager"
            else -> "member"
        }
        return AllMemberItemUI(
            userId      = model.userId,
            userNo      = model.userNo,
            nickname    = displayName,
            portrait    = model.portrait,
            memberType  = memberType,
            muteEndTime = muteEndTime,
            section     = computeSection(displayName),
            isPrettyNumber = model.isPrettyNumber,
        )
    }

    /**
     * Sorts by role rank, then puts the '#' section last, then by section, pinyin spelling and
     * lowercase nickname. The pinyin is computed once per row before sorting, not in every
     * comparison.
     */
    private fun sortedMembers(list: List<AllMemberItemUI>): List<AllMemberItemUI> = list
        .map { it to (rank(it) to HanPinyin.pinyinSpellOfName(it.nickname)) }
        .sortedWith(
            compareBy<Pair<AllMemberItemUI, Pair<Int, String>>> { it.second.first }
                .thenBy { it.first.section == "#" }
                .thenBy { it.first.section }
                .thenBy { it.second.second }
                .thenBy { it.first.nickname.lowercase() }
        )
        .map { it.first }

    /**
     * Lower ranks sort first: owner 0, manager 1, everyone else 2.
     */
    private fun rank(ui: AllMemberItemUI): Int = when (ui.memberType.lowercase()) {
        "master", "owner", "1" -> 0
        "manager", "admin", "2" -> 1
        else -> 2
    }

    /**
     * Read again on every access, so the permission checks follow the account that is signed in at
     * that moment.
     */
    private val currentUserId get() = AccountManager.currentServerUserId

    private fun currentTimestampSec(): Long =
        currentTimeMillis() / 1000

    // ── 群管理操作 ────────────────────────────────────────────────────────────

    /**
     * 踢人
     * 1. 调用服务端接口踢出群
     * 2. 同步 OpenIM SDK kickGroupMember
     * 3. 从本地列表移除该成员
     */
    fun kickMember(userId: String, onDone: () -> Unit = {}) {
        // Returns at once while another action runs; onDone is called only after the server call
        // succeeds.
        if (_isOperating.value) return
        _isOperating.value = true
        screenModelScope.launch {
            try {
                // If this throws, OpenIM is not called and the list stays unchanged.
                GroupApi.kickMember(bizGroupId, userId)
                OpenIMGroupManager.kickGroupMember(
                    groupId       = imGroupId,
                    userIDList    = listOf(userId),
                    reason        = "",
                    callback      = object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            if (AppConfig.App.debug) println("🟢 [$TAG] OpenIM kickGroupMember 成功 groupId=$imGroupId userId=$userId")
                        }
                        override fun onError(code: Int, error: String) {
                            if (AppConfig.App.debug) println("🟡 [$TAG] OpenIM kickGroupMember 失败 code=$code error=$error")
                        }
                    }
                )
                // The row is removed once the OpenIM kick has been issued, whatever its callback
                // reports later; removing a row keeps the order, so no re-sort is needed.
                _members.value = _members.value.filter { it.userId != userId }
                onDone()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 踢人失败: ${e.message}")
            } finally {
                _isOperating.value = false
            }
        }
    }

    /**
     * 设为管理员
     * 1. 调用服务端接口
     * 2. 同步 OpenIM SDK setGroupMemberInfo（角色级别 60）
     */
    fun setAdmin(userId: String, onDone: () -> Unit = {}) {
        if (_isOperating.value) return
        _isOperating.value = true
        screenModelScope.launch {
            try {
                // If the server call throws, no OpenIM role change is sent and no toast is shown.
                GroupApi.setAdmin(bizGroupId, userId)
                OpenIMGroupManager.setGroupMemberInfo(
                    groupId            = imGroupId,
                    userId             = userId,
                    groupMemberInfo    = "",
                    membersRemark      = "",
                    administratorLevel = ROLE_ADMIN,
                    extendedFields     = "",
                    callback           = object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            if (AppConfig.App.debug) println("🟢 [$TAG] OpenIM setGroupMemberInfo(admin) 成功 groupId=$imGroupId userId=$userId")
                        }
                        override fun onError(code: Int, error: String) {
                            if (AppConfig.App.debug) println("🟡 [$TAG] OpenIM setGroupMemberInfo(admin) 失败 code=$code error=$error")
                        }
                    }
                )
                AppToast.show("已设为管理员")
                // Re-sorted because the manager rank moves this row into the manager block.
                _members.value = sortedMembers(_members.value.map {
                    if (it.userId == userId) it.copy(memberType = "manager") else it
                })
                onDone()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 设管理员失败: ${e.message}")
            } finally {
                _isOperating.value = false
            }
        }
    }

    /**
     * 取消管理员
     * 1. 调用服务端接口
     * 2. 同步 OpenIM SDK setGroupMemberInfo（角色级别 20）
     */
    fun cancelAdmin(userId: String, onDone: () -> Unit = {}) {
        if (_isOperating.value) return
        _isOperating.value = true
        screenModelScope.launch {
            try {
                GroupApi.cancelAdmin(bizGroupId, userId)
                OpenIMGroupManager.setGroupMemberInfo(
                    groupId            = imGroupId,
                    userId             = userId,
                    groupMemberInfo    = "",
                    membersRemark      = "",
                    administratorLevel = ROLE_MEMBER,
                    extendedFields     = "",
                    callback           = object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            if (AppConfig.App.debug) println("🟢 [$TAG] OpenIM setGroupMemberInfo(member) 成功 groupId=$imGroupId userId=$userId")
                        }
                        override fun onError(code: Int, error: String) {
                            if (AppConfig.App.debug) println("🟡 [$TAG] OpenIM setGroupMemberInfo(member) 失败 code=$code error=$error")
                        }
                    }
                )
                AppToast.show("已取消管理员")
                // Re-sorted so the row moves back into the member block.
                _members.value = sortedMembers(_members.value.map {
                    if (it.userId == userId) it.copy(memberType = "member") else it
                })
                onDone()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 取消管理员失败: ${e.message}")
            } finally {
                _isOperating.value = false
            }
        }
    }

    /**
     * 禁言成员
     * @param seconds 禁言秒数（0 表示解除禁言）
     */
    fun muteMember(userId: String, seconds: Long, onDone: () -> Unit = {}) {
        if (_isOperating.value) return
        _isOperating.value = true
        screenModelScope.launch {
            try {
                // Only the server is called here; the mute end time is then set in the local list.
                GroupApi.muteMember(bizGroupId, userId, seconds)
                AppToast.show(if (seconds > 0) "已禁言" else "已解除禁言")
                // 更新本地禁言状态
                val endTime = if (seconds > 0) currentTimestampSec() + seconds else 0L
                _members.value = _members.value.map {
                    if (it.userId == userId) it.copy(muteEndTime = endTime) else it
                }
                onDone()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 禁言操作失败: ${e.message}")
            } finally {
                _isOperating.value = false
            }
        }
    }
}
