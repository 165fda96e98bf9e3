package com.telravo.app.features.group

import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.openim.OpenIMFriendInfo
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.features.contacts.sortedWithSection
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMFriendshipParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private fun OpenIMFriendInfo.toContactUI(): ContactItemUI {
  // Blank values are skipped: remark " " with nickname "Ann" gives "Ann", and the section is
  // computed from that name.
  val name = remark.ifBlank { nickname.ifBlank { userID } }
  return ContactItemUI(
    userID,
    name,
    faceURL,
    remark,
    computeSection(name),
  )
}

/*
 * Holds the state for a create-group screen: it loads the friend list once the OpenIM service is
 * ready, tracks the search text, the chosen group type and the selected friend IDs, and creates a
 * group from that selection. Each piece of state sits in a private MutableStateFlow and is exposed
 * read-only for the UI to collect. Loading starts in init, either at once or by polling.
 * createGroup then checks the size of the selection and the server-side group-count limit before
 * it calls GroupApi.create.
 */
class CreateGroupScreenModel : ScreenModel {

    private val _friends = MutableStateFlow<List<ContactItemUI>>(emptyList())
    val friends: StateFlow<List<ContactItemUI>> = _friends.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _selectedUserIDs = MutableStateFlow<Set<String>>(emptySet())
    val selectedUserIDs: StateFlow<Set<String>> = _selectedUserIDs.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedGroupType = MutableStateFlow<String?>(null)
    val selectedGroupType: StateFlow<String?> = _selectedGroupType.asStateFlow()

    fun updateQuery(q: String) { _searchQuery.value = q }

    fun selectGroupType(id: String) {
        // Acts as a toggle, so picking the current type again clears it: with "game" selected,
        // selectGroupType("game") sets null, while selectGroupType("chat") switches to "chat".
        _selectedGroupType.value = if (_selectedGroupType.value == id) null else id
    }

    /** 群类型列表 */
    val groupTypes: List<GroupTypeItem> = listOf(
        GroupTypeItem("local", "同城交流", "🎯"),
        GroupTypeItem("chat", "聊天交友", "💬"),
        GroupTypeItem("game", "游戏开黑", "🎮"),
        GroupTypeItem("industry", "行业交流", "💼"),
        GroupTypeItem("study", "学习考试", "📖"),
        GroupTypeItem("discipline", "自律打卡", "✅"),
        GroupTypeItem("interest", "兴趣交流", "🪐"),
    )

    init {
        // Loads at once only when the service is booted and reports login status 3; in every other
        // case it polls for readiness.
        if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
            loadFriends()
        } else {
            fallbackDelayedLoad()
        }
    }

    private fun fallbackDelayedLoad() {
        screenModelScope.launch {
            var waited = 0
            // Polls every 200 ms for up to 5000 ms, so there are at most 25 checks. It stops early
            // once friends are non-empty or a load has been started.
            while (waited < 5000 && _friends.value.isEmpty()) {
                if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) { loadFriends(); break }
                kotlinx.coroutines.delay(200); waited += 200
            }
        }
    }

    private fun loadFriends() {
        // Guards against overlapping loads, since both init and the polling loop can reach this
        // method.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                // Each friend is mapped to a ContactItemUI, and the list is sorted into sections
                // before it is published. On failure the previous list stays in place.
                _friends.value = sortedWithSection(suspendGetFriendList().map { it.toContactUI() })
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [CreateGroup] ${"加载好友失败: ${e.message}"}")
            } finally { _isLoading.value = false }
        }
    }

    fun toggleSelect(userID: String) {
        // update makes the add-or-remove a single atomic read-modify-write, so the same ID can
        // never appear twice.
        _selectedUserIDs.update { if (userID in it) it - userID else it + userID }
    }

    /**
     * Reads a snapshot of the selection, so callers do not recompose when it changes.
     */
    fun isSelected(userID: String) = userID in _selectedUserIDs.value

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    fun createGroup(onSuccess: () -> Unit) {
        val ids = _selectedUserIDs.value.toList()
        if (ids.isEmpty()) return
        // Stops with a toast when fewer than two friends are selected.
        if (ids.size < 2) {
            com.telravo.app.core.ui.AppToast.show("至少需要选择3人才能创建群聊")
            return
        }
        // 已在创建中，直接拦截（防重复点击）
        if (_isCreating.value) return
        _isCreating.value = true
        // The name comes from the first three selected friends in friend-list order: selecting A,
        // B, C and D gives "A,B,C".
        val selectedFriends = _friends.value.filter { it.userID in _selectedUserIDs.value }
        val groupName = selectedFriends.take(3).joinToString(",") { it.showName }

        screenModelScope.launch {
            try {
                // 建群数量门槛：max <= 0 表示无限制，> 0 表示上限
                val max = com.telravo.app.api.AppConfigApi.getMaxGroupCount()
                if (max > 0) {
                    // 获取群列表失败时按 0 个群处理
                    val currentCount = runCatching { com.telravo.app.api.GroupApi.getGroupList().size }.getOrDefault(0)
                    if (currentCount >= max) {
                        // The flag is cleared before the early return so that the user can try
                        // again.
                        _isCreating.value = false
                        val isVip = com.telravo.app.api.AppConfigApi.isCurrentUserVip()
                        val msg = if (isVip) "已达到建群数量上限（最多${max}个群）" else "非会员最多建3个群，开通VIP可建更多"
                        com.telravo.app.core.ui.AppToast.show(msg)
                        if (AppConfig.App.debug) println("🟡 [CreateGroup] ${"建群数量超限 existing=$currentCount max=$max isVip=$isVip"}")
                        return@launch
                    }
                }

                // 使用 GroupApi.create() 创建群
                com.telravo.app.api.GroupApi.create(groupName, ids)
                // onSuccess runs inside screenModelScope, after the flag has been reset.
                _isCreating.value = false
                if (AppConfig.App.debug) println("🟢 [CreateGroup] ${"创建群成功"}")
                onSuccess()
            } catch (e: Exception) {
                // Failures are only logged, and onSuccess is not called.
                _isCreating.value = false
                if (AppConfig.App.debug) println("🟡 [CreateGroup] ${"创建群失败: ${e.message}"}")
            }
        }
    }

    /**
     * Only delegates to the default disposal. Coroutines in screenModelScope are tied to this
     * model's lifetime.
     */
    override fun onDispose() { super.onDispose() }

    /**
     * Wraps the callback API in a coroutine that resumes exactly once. A callback error resumes
     * with an empty list rather than throwing.
     */
    private suspend fun suspendGetFriendList(): List<OpenIMFriendInfo> =
        suspendCoroutine { cont ->
            OpenIMFriendshipManager.getFriendList(true, object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    cont.resume(OpenIMFriendshipParser.parseFriendList(data))
                }

                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) println("🟡 [CreateGroup] ${"getFriendList 失败: $code $error"}")
                    cont.resume(emptyList())
                }
            })
        }
}
