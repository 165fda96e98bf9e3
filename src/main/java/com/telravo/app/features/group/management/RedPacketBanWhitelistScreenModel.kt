/*
 * Holds the editable state for a group's red-packet ban whitelist screen and exposes it to the UI
 * as StateFlows. On creation it fetches the current switch and member list and records them as a
 * baseline. Members are added from the group member list fetched when the picker opens, or removed
 * by id, and hasChanges compares the current switch and id set with that baseline. Saving is
 * refused until a whitelist fetch has completed without throwing; it then writes the whitelist and
 * the receive-whitelist config in that order and posts a settings-synced event. Loading, member
 * fetching and saving each guard against re-entry with their own flag.
 */
package com.telravo.app.features.group.management

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.GroupMember
import com.telravo.app.api.model.RedPacketBanWhitelistMember
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 红包封禁白名单设置的 ScreenModel — 加载/成员选择/保存/变更检测。
 */
class RedPacketBanWhitelistScreenModel(rawGroupId: String) : ScreenModel {

    companion object {
        private const val TAG = "RedPacketBanWhitelist"
        /**
         * Strips one leading "sg_" so the API gets the bare id, e.g. "sg_123" becomes "123"; ids
         * without the prefix pass through unchanged.
         */
        private fun normalize(raw: String): String = raw.removePrefix("sg_")
    }

    private val groupId: String = normalize(rawGroupId)

    // ===== 开关 =====
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    // ===== 白名单成员列表 =====
    private val _whitelistMembers = MutableStateFlow<List<RedPacketBanWhitelistMember>>(emptyList())
    val whitelistMembers: StateFlow<List<RedPacketBanWhitelistMember>> = _whitelistMembers.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // ===== 群成员列表（用于选人）=====
    private val _allMembers = MutableStateFlow<List<GroupMember>>(emptyList())
    val allMembers: StateFlow<List<GroupMember>> = _allMembers.asStateFlow()

    private val _membersLoading = MutableStateFlow(false)
    val membersLoading: StateFlow<Boolean> = _membersLoading.asStateFlow()

    // ===== 成员选择器可见性 =====
    private val _showMemberPicker = MutableStateFlow(false)
    val showMemberPicker: StateFlow<Boolean> = _showMemberPicker.asStateFlow()

    // ===== 初始加载时记录的值，用于判断是否有变化 =====
    private var initialEnabled: Boolean = false
    /**
     * Baseline for hasChanges, together with initialEnabled; both are set only when a load returns
     * non-null data, otherwise they keep their defaults.
     */
    private var initialMemberIds: Set<String> = emptySet()
    /**
     * Becomes true once the fetch returns without throwing, even when the data is null; save
     * refuses to run until then, so a list that was never loaded is not sent.
     */
    private var whitelistLoaded: Boolean = false

    init {
        loadWhitelist()
    }

    /** 加载已有白名单 */
    fun loadWhitelist() {
        // A call while a load is in flight returns at once; the flag is reset in finally, so a
        // failed load does not block later reloads.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val data = GroupApi.getRedPacketBanWhitelist(groupId)
                whitelistLoaded = true
                if (data != null) {
                    // The server sends the switch as a string; only exactly "Y" counts as on.
                    _enabled.value = data.enabled == "Y"
                    _whitelistMembers.value = data.list
                    initialEnabled = _enabled.value
                    initialMemberIds = data.list.map { it.userId }.toSet()
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载白名单失败: ${e.message}")
                AppToast.show("加载白名单失败")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 加载群成员（用于选人界面） */
    fun loadAllMembers() {
        if (_membersLoading.value) return
        _membersLoading.value = true
        screenModelScope.launch {
            try {
                val members = GroupApi.getMemberList(groupId)
                _allMembers.value = members
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载群成员失败: ${e.message}")
                AppToast.show("加载群成员失败")
            } finally {
                _membersLoading.value = false
            }
        }
    }

    /** 切换开关 */
    fun toggleEnabled(on: Boolean) { _enabled.value = on }

    /** 打开成员选择器 */
    fun openMemberPicker() {
        // Members are fetched again on every open, unless a fetch is already running, so
        // addMembers resolves ids against the latest list.
        loadAllMembers()
        _showMemberPicker.value = true
    }

    /** 关闭成员选择器 */
    fun closeMemberPicker() { _showMemberPicker.value = false }

    /** 将选中的成员添加到白名单 */
    fun addMembers(userIds: List<String>) {
        val existingIds = _whitelistMembers.value.map { it.userId }.toSet()
        val newUserIds = userIds.filter { it !in existingIds }
        // If every id is already whitelisted, this returns before the picker is closed, so the
        // picker stays open.
        if (newUserIds.isEmpty()) return

        // 从群成员列表中找到对应的成员信息
        val memberMap = _allMembers.value.associateBy { it.userId }
        // Ids missing from the fetched group members are dropped silently, so ids picked before
        // loadAllMembers finishes add nothing. The display name falls back from remark to nickname
        // to userId, skipping blank values.
        val newMembers = newUserIds.mapNotNull { uid ->
            val m = memberMap[uid] ?: return@mapNotNull null
            RedPacketBanWhitelistMember(
                userId = m.userId,
                nickname = m.memberRemark.ifBlank { m.nickname.ifBlank { m.userId } },
                portrait = m.portrait
            )
        }
        _whitelistMembers.value = _whitelistMembers.value + newMembers
        _showMemberPicker.value = false
    }

    /** 从白名单移除成员 */
    fun removeMember(userId: String) {
        _whitelistMembers.value = _whitelistMembers.value.filter { it.userId != userId }
    }

    /** 检测是否有变化 */
    fun hasChanges(): Boolean {
        val memberIds = _whitelistMembers.value.map { it.userId }.toSet()
        // Ids are compared as sets, so order does not matter: a baseline of {a, b} against a
        // current [b, a] counts as unchanged.
        return _enabled.value != initialEnabled || memberIds != initialMemberIds
    }

    /** 保存白名单到服务器 */
    fun save(onSuccess: () -> Unit) {
        if (_isSaving.value) return
        if (!whitelistLoaded) {
            AppToast.show("加载白名单失败")
            return
        }
        _isSaving.value = true
        screenModelScope.launch {
            try {
                // The two calls run one after the other. If the first throws, the second is not
                // made. If the second throws, the whitelist is already saved, but no event, toast
                // or onSuccess follows, and the failure is only printed in debug builds.
                val enabledStr = if (_enabled.value) "Y" else "N"
                val userIds = _whitelistMembers.value.map { it.userId }
                // 1. 保存红包封禁白名单
                GroupApi.setRedPacketBanWhitelist(
                    groupId = groupId,
                    enabled = enabledStr,
                    userIds = userIds
                )
                // 2. 同步更新接收白名单配置
                GroupApi.editConfigReceiveWhitelist(
                    groupId = groupId,
                    configReceiveWhitelist = enabledStr
                )
                // 广播群设置已同步事件
                AppEventBus.post(AppEvent.GroupSettingsSynced(groupId))
                AppToast.show("设置已保存")
                // Called on the screenModelScope coroutine, after the event is posted and the
                // toast is shown.
                onSuccess()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 保存白名单失败: ${e.message}")
            } finally {
                _isSaving.value = false
            }
        }
    }
}
