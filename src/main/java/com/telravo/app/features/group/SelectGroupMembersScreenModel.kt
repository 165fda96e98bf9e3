/*
 * Lists a group's members and runs one member-management action (kick, set admin, transfer owner,
 * mute, or edit nickname) against them. Loading pulls the member list from GroupApi, turns each
 * entry into a GroupMemberItemUI, and marks each row as actionable or not based on the viewer's
 * role and the chosen action. The UI collects the StateFlows, then calls performAction,
 * batchMuteMembers, batchSetAdmins or setMemberNickname. Those methods share the _isOperating
 * flag, so only one operation runs at a time. Backend calls use the stripped bizGroupId and OpenIM
 * calls use the raw imGroupId, and most successful writes post GroupSettingsSynced so other
 * screens refresh.
 */
package com.telravo.app.features.group

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.GroupMember
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * action fixes both which rows are enabled and which operation performAction runs;
 * currentMemberType is the viewer's own role string, compared case-insensitively against
 * master/owner/manager/admin.
 */
class SelectGroupMembersScreenModel(
    rawGroupId: String,
    private val action: MemberAction,
    private val currentMemberType: String
) : ScreenModel {
    /** 服务端群 ID，传给 GroupApi 使用（去掉 sg_ 前缀） */
    private val bizGroupId: String = normalize(rawGroupId)

    /** OpenIM 群 ID，传给 OpenIMGroupManager 使用（保留原始格式） */
    private val imGroupId: String = rawGroupId

    /**
     * Replaced as a whole on each successful load; a failed load leaves the previous list in
     * place.
     */
    private val _members = MutableStateFlow<List<GroupMemberItemUI>>(emptyList())
    val members: StateFlow<List<GroupMemberItemUI>> = _members.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Busy flag shared by every write operation: each one returns early while it is true, so a
     * second tap is dropped rather than queued.
     */
    private val _isOperating = MutableStateFlow(false)
    val isOperating: StateFlow<Boolean> = _isOperating.asStateFlow()

    /**
     * Only holds the query text; nothing in this class filters members by it.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    fun updateQuery(q: String) { _searchQuery.value = q }

    /**
     * Starts the first load as soon as the model is constructed, so the UI gets a list without an
     * explicit call.
     */
    init {
        loadMembers()
    }

    fun refreshMembers() {
        loadMembers()
    }

    private fun loadMembers() {
        // A refresh requested while a load is still running is ignored, not deferred, so at most
        // one request is in flight.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val list = GroupApi.getMemberList(bizGroupId)
                _members.value = list.map { it.toUI() }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载成员失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Display name falls back in order remark → memberRemark → nickname → userId, skipping blank
     * values; e.g. remark "" and memberRemark "Amy" give "Amy", and all three blank give the
     * userId.
     */
    private fun GroupMember.toUI(): GroupMemberItemUI {
        val enabled = isActionable(memberType, userId)
        return GroupMemberItemUI(
            userId = userId,
            nickname = remark.ifBlank { memberRemark.ifBlank { nickname.ifBlank { userId } } },
            portrait = portrait,
            memberType = memberType,
            roleLabel = roleLabel(memberType),
            isActionable = enabled
        )
    }

    /**
     * Owners and the viewer's own row are never actionable. Otherwise the result depends on the
     * action and on the viewer's role. For example, a viewer with role "manager" doing KICK can
     * act on an ordinary member but not on an "admin", while a "master" viewer can act on both.
     * Any viewer role outside the listed ones gets false for kick, mute and nickname edits.
     */
    private fun isActionable(memberType: String, userId: String): Boolean {
        if (memberType.lowercase() in listOf("master", "owner")) return false
        if (userId == currentUserId()) return false
        return when (action) {
            MemberAction.KICK -> {
                when (currentMemberType.lowercase()) {
                    "master", "owner" -> memberType.lowercase() !in listOf("master", "owner")
                    "manager", "admin" -> memberType.lowercase() !in listOf("master", "owner", "admin", "manager")
                    else -> false
                }
            }
            // Only the owner may promote, and rows that are already admin or manager are disabled.
            MemberAction.SET_ADMIN -> {
                currentMemberType.lowercase() in listOf("master", "owner") && memberType.lowercase() !in listOf("admin", "manager")
            }
            // Any remaining row is a valid transfer target when the viewer is the owner; owner and
            // self rows were already excluded above.
            MemberAction.TRANSFER_OWNER -> currentMemberType.lowercase() in listOf("master", "owner")
            MemberAction.EDIT_NICKNAME, MemberAction.MUTE -> when (currentMemberType.lowercase()) {
                "master", "owner" -> memberType.lowercase() !in listOf("master", "owner")
                "manager", "admin" -> memberType.lowercase() !in listOf("master", "owner", "admin", "manager")
                else -> false
            }
        }
    }

    /**
     * Ordinary members get an empty label, so no role tag is shown for them.
     */
    private fun roleLabel(memberType: String): String = when (memberType.lowercase()) {
        "master", "owner" -> "群主"
        "admin", "manager" -> "管理员"
        else -> ""
    }

    private fun currentUserId(): String = AccountManager.getCurrentServerUserId()

    /**
     * Sets the busy flag before dispatching; KICK, SET_ADMIN and TRANSFER_OWNER each clear it in
     * both their success and failure paths.
     */
    fun performAction(userId: String, onSuccess: () -> Unit) {
        if (_isOperating.value) return
        _isOperating.value = true
        when (action) {
            MemberAction.KICK -> kickMember(userId, onSuccess)
            MemberAction.SET_ADMIN -> setAdmin(userId, onSuccess)
            MemberAction.TRANSFER_OWNER -> transferOwner(userId, onSuccess)
            MemberAction.EDIT_NICKNAME,
            MemberAction.MUTE -> { /* 由独立入口处理，此处不应触发 */ }
        }
    }

    private fun kickMember(userId: String, onSuccess: () -> Unit) {
        screenModelScope.launch {
            try {
                // The backend call runs first. If it throws, the OpenIM call is skipped and the
                // catch path runs. The OpenIM result is only logged, and the success steps below
                // run right after the call is issued, without waiting for its callback.
                GroupApi.kickMember(bizGroupId, userId)
                // OpenIM SDK 调用（需传原始 OpenIM 群 ID）
                OpenIMGroupManager.kickGroupMember(
                    groupId = imGroupId,
                    userIDList = listOf(userId),
                    reason = "",
                    callback = object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            if (AppConfig.App.debug) {
                                println("🟢 [$TAG] OpenIM kickGroupMember 成功 groupId=$imGroupId userId=$userId")
                            }
                        }
                        override fun onError(code: Int, error: String) {
                            if (AppConfig.App.debug) {
                                println("🟡 [$TAG] OpenIM kickGroupMember 失败 code=$code error=$error")
                            }
                        }
                    }
                )
                // Cleared before onSuccess so that a new operation started from the callback is
                // not dropped by the busy check.
                _isOperating.value = false
                AppToast.show("已移出群聊")
                AppEventBus.post(AppEvent.GroupSettingsSynced(bizGroupId))
                onSuccess()
            } catch (e: Exception) {
                _isOperating.value = false
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 踢人失败: ${e.message}")
                }
                // 不显示失败Toast，静默处理
            }
        }
    }

    private fun setAdmin(userId: String, onSuccess: () -> Unit) {
        screenModelScope.launch {
            try {
                // 全程走 OpenIM SDK，不调后端 API
                suspendSetGroupMemberInfo(imGroupId, userId, ROLE_ADMIN)
                _isOperating.value = false
                AppToast.show("已设为管理员")
                onSuccess()
            } catch (e: Exception) {
                _isOperating.value = false
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 设管理员失败: ${e.message}")
                }
                // Unlike kick and transfer, a failure here shows a toast to the user.
                AppToast.show("操作失败")
            }
        }
    }

    private fun transferOwner(userId: String, onSuccess: () -> Unit) {
        screenModelScope.launch {
            try {
                // Same order as kickMember: the backend call first, then an OpenIM call whose
                // result is only logged.
                GroupApi.transferOwner(bizGroupId, userId)
                OpenIMGroupManager.transferGroupOwner(
                    groupId = imGroupId,
                    newOwnerUserId = userId,
                    callback = object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            if (AppConfig.App.debug) {
                                println("🟢 [$TAG] OpenIM transferGroupOwner 成功 groupId=$imGroupId userId=$userId")
                            }
                        }
                        override fun onError(code: Int, error: String) {
                            if (AppConfig.App.debug) {
                                println("🟡 [$TAG] OpenIM transferGroupOwner 失败 code=$code error=$error")
                            }
                        }
                    }
                )
                _isOperating.value = false
                AppToast.show("已转让群主")
                AppEventBus.post(AppEvent.GroupSettingsSynced(bizGroupId))
                onSuccess()
            } catch (e: Exception) {
                _isOperating.value = false
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 转让群主失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 批量设置成员禁言。
     * 禁言操作仅调后端API，不调 OpenIM SDK。
     * @param userIds 要禁言的用户ID列表
     * @param seconds 禁言时长（秒）
     * @param onSuccess 全部完成（含失败跳过）后回调
     */
    fun batchMuteMembers(userIds: List<String>, seconds: Long, onSuccess: () -> Unit) {
        // A busy model or an empty list returns at once, and onSuccess is not called in that case.
        if (_isOperating.value || userIds.isEmpty()) return
        _isOperating.value = true
        val total = userIds.size
        screenModelScope.launch {
            var failCount = 0
            // Members are processed one after another, and one failure does not stop the rest;
            // e.g. 5 ids with 2 failures toast "成功禁言 3 人，失败 2 人", and onSuccess still runs even if
            // every call failed.
            userIds.forEach { userId ->
                try {
                    // 仅走后端API
                    GroupApi.muteMember(bizGroupId, userId, seconds)
                } catch (e: Exception) {
                    failCount++
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 禁言成员失败 userId=$userId: ${e.message}")
                    }
                }
            }
            _isOperating.value = false
            val successCount = total - failCount
            AppToast.show(if (failCount == 0) "已禁言 $total 人" else "成功禁言 $successCount 人，失败 $failCount 人")
            AppEventBus.post(AppEvent.GroupSettingsSynced(bizGroupId))
            onSuccess()
        }
    }

    /**
     * 批量设管理员。
     * 每个成员先调后端 API，再通过 OpenIM SDK 设置 roleLevel=60。
     */
    fun batchSetAdmins(userIds: List<String>, onSuccess: () -> Unit) {
        if (_isOperating.value || userIds.isEmpty()) return
        _isOperating.value = true
        val total = userIds.size
        screenModelScope.launch {
            var failCount = 0
            userIds.forEach { userId ->
                try {
                    // 后端 API + OpenIM SDK，roleLevel=60 为管理员
                    GroupApi.setAdmin(bizGroupId, userId)
                    // Runs only after the backend call succeeds. If this OpenIM step fails, the
                    // user is counted as a failure even though the backend call already went
                    // through.
                    suspendSetGroupMemberInfo(imGroupId, userId, 60)
                } catch (e: Exception) {
                    failCount++
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 设管理员失败 userId=$userId: ${e.message}")
                    }
                }
            }
            _isOperating.value = false
            val successCount = total - failCount
            AppToast.show(if (failCount == 0) "已设置 $total 位管理员" else "成功设置 $successCount 人，失败 $failCount 人")
            AppEventBus.post(AppEvent.GroupSettingsSynced(bizGroupId))
            onSuccess()
        }
    }

    /**
     * 修改群成员昵称（仅通过 OpenIM SDK，不调后端 API）。
     * 成功后广播 GroupSettingsSynced。
     */
    fun setMemberNickname(userId: String, nickname: String, onSuccess: () -> Unit) {
        if (_isOperating.value) return
        _isOperating.value = true
        // Callback-based rather than coroutine-based, so the busy flag is cleared inside whichever
        // callback fires. The nickname is trimmed before sending; an input of "  " is sent as ""
        // and produces the "昵称已清空" toast, because isBlank treats whitespace as blank.
        OpenIMGroupManager.setGroupMemberNickname(
            groupId = imGroupId,
            userId = userId,
            groupNickname = nickname.trim(),
            callback = object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    if (AppConfig.App.debug) {
                        println("🟢 [$TAG] setGroupMemberNickname 成功 groupId=$imGroupId userId=$userId")
                    }
                    _isOperating.value = false
                    AppToast.show(if (nickname.isBlank()) "昵称已清空" else "昵称修改成功")
                    // 广播 GroupSettingsSynced
                    AppEventBus.post(AppEvent.GroupSettingsSynced(bizGroupId))
                    onSuccess()
                }
                override fun onError(code: Int, error: String) {
                    _isOperating.value = false
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] setGroupMemberNickname 失败 code=$code error=$error")
                    }
                    AppToast.show("操作失败")
                }
            }
        )
    }

    /**
     * Turns OpenIM's callback API into a suspend call: onSuccess resumes with Unit and onError
     * resumes with a RuntimeException carrying the error text. Only roleLevel varies between
     * calls; the nickname, remark and extension fields are always passed empty.
     */
    private suspend fun suspendSetGroupMemberInfo(groupID: String, userID: String, roleLevel: Int) {
        suspendCoroutine { cont ->
            OpenIMGroupManager.setGroupMemberInfo(
                groupId = groupID,
                userId = userID,
                groupMemberInfo = "",
                membersRemark = "",
                administratorLevel = roleLevel,
                extendedFields = "",
                callback = object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) { cont.resume(Unit) }
                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] setGroupMemberInfo 失败: $code $error")
                        }
                        cont.resumeWithException(RuntimeException(error))
                    }
                }
            )
        }
    }

    companion object {
        private const val TAG = "SelectGroupMembers"
        private const val ROLE_ADMIN = 60
        /**
         * Strips only a leading "sg_", e.g. "sg_123" → "123"; an id without that prefix is
         * returned unchanged.
         */
        private fun normalize(raw: String): String = raw.removePrefix("sg_")
    }
}
