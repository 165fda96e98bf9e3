/*
 * Builds the invite-friends-to-group picker state. On creation it loads the friend list right away
 * if OpenIM is ready, and otherwise polls until it is. Once the friends arrive, it fetches the
 * group's current member IDs, and those members are blocked from selection. Selection, search
 * text, loading and inviting are exposed as StateFlows. invite() sends the selected IDs to
 * GroupApi using the prefix-stripped group ID, while OpenIM SDK calls keep the raw ID.
 */
package com.telravo.app.features.group

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.features.contacts.sortedWithSection
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMFriendshipParser
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 选人页面 —— 邀请好友入群
 *
 * 通过 [_membersInGroup] 追踪已在群中的好友，这些好友不可选中。
 *
 * 防重复机制：
 * 1. 已在群中的成员禁止选中
 * 2. 邀请请求进行中时忽略重复提交
 * 3. 调用前校验 [_selectedUserIDs] 不为空
 *
 * @param rawGroupId 群组ID（可能含 sg_ 前缀）
 */
class SelectFriendsScreenModel(rawGroupId: String) : ScreenModel {

    companion object {
        private const val TAG = "SelectFriends"

        /** 剥离所有 sg_ 前缀 */
        private fun normalize(raw: String): String {
            var g = raw
            // The loop removes repeated prefixes, so "sg_sg_42" becomes "42"; an ID without the
            // prefix passes through unchanged.
            while (g.startsWith("sg_")) g = g.removePrefix("sg_")
            return g
        }
    }

    /** 业务层群组 ID（用于 API 调用 [GroupApi.invite]） */
    private val bizGroupId = normalize(rawGroupId)

    /** OpenIM 原始 groupID（用于 OpenIM SDK 调用） */
    private val imGroupId = rawGroupId

    /**
     * Only loadFriends writes this, with a section-sorted list; fallbackDelayedLoad stops polling
     * once it is non-empty.
     */
    private val _friends = MutableStateFlow<List<ContactItemUI>>(emptyList())
    val friends: StateFlow<List<ContactItemUI>> = _friends.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _selectedUserIDs = MutableStateFlow<Set<String>>(emptySet())
    val selectedUserIDs = _selectedUserIDs.asStateFlow()

    /**
     * This is a plain snapshot of the set size, so the UI does not recompose when it changes;
     * observe selectedUserIDs for that.
     */
    val selectedCount: Int get() = _selectedUserIDs.value.size

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()
    fun updateQuery(q: String) { _searchQuery.value = q }

    /**
     * 当前群内已有成员的 userID 集合。
     *
     * 在好友列表加载成功后获取；其中的成员不可选中。
     */
    private val _membersInGroup = MutableStateFlow<Set<String>>(emptySet())
    val membersInGroup: StateFlow<Set<String>> = _membersInGroup.asStateFlow()

    /**
     * 邀请请求进行中标志 —— 防重复提交。
     */
    private val _isInviting = MutableStateFlow(false)
    val isInviting: StateFlow<Boolean> = _isInviting.asStateFlow()

    init {
        // Loading starts immediately only when the service is booted and loginStatus() returns 3;
        // any other state goes to the polling path.
        if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
            loadFriends()
        } else {
            fallbackDelayedLoad()
        }
    }

    private fun debugLog(icon: String, tag: String, message: String) {
        if (AppConfig.App.debug) println("$icon [$tag] $message")
    }

    /** 每 200ms 检查一次 OpenIM 是否就绪，最多等待 5 秒 */
    private fun fallbackDelayedLoad() {
        screenModelScope.launch {
            var waited = 0
            // 5000 / 200 gives at most 25 checks, the last one at waited = 4800; the loop also
            // ends early if friends were already filled.
            while (waited < 5000 && _friends.value.isEmpty()) {
                if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
                    loadFriends()
                    // loadFriends is started only once from here, because break leaves the loop
                    // straight after it.
                    break
                }
                delay(200)
                waited += 200
            }
        }
    }

    private fun loadFriends() {
        // This guard ignores overlapping calls; finally clears the flag even after a failure.
        if (_isLoading.value) return
        _isLoading.value = true

        screenModelScope.launch {
            try {
                // SDK errors do not throw here; they resume with an empty list, so friends becomes
                // empty and the member fetch still runs.
                val list = suspendGetFriendList()
                // Until the child member fetch below finishes, _membersInGroup stays empty and
                // toggleSelect accepts every friend; finally clears isLoading before that fetch
                // completes.
                _friends.value = sortedWithSection(list.map { it.toContactUI() })
                // 好友列表就绪后再获取群成员列表
                launch { loadGroupMemberIDs() }
            } catch (e: Exception) {
                debugLog("\uD83D\uDFE1", TAG, "加载好友失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 拉取当前群成员列表并缓存到 [_membersInGroup]。
     */
    private suspend fun loadGroupMemberIDs() {
        try {
            // If an exception is thrown, the previous set is kept, so selection stays
            // unrestricted.
            val members = suspendGetGroupMemberIDs()
            _membersInGroup.value = members
            // 已在群中的成员从已选集合中移除
            _selectedUserIDs.update { it - members }
        } catch (e: Exception) {
            debugLog("\uD83D\uDFE1", TAG, "加载群成员列表失败: ${e.message}")
        }
    }

    fun toggleSelect(userID: String) {
        // 已在群中的成员不可选择
        if (userID in _membersInGroup.value) return
        // update applies the toggle atomically: with {a}, toggling a gives {} and toggling b gives
        // {a, b}.
        _selectedUserIDs.update {
            if (userID in it) it - userID else it + userID
        }
    }

    fun isSelected(userID: String): Boolean = userID in _selectedUserIDs.value

    fun invite(onSuccess: () -> Unit) {
        // The list is captured before launching, so selection changes made during the request do
        // not alter what is sent.
        val userIDs = _selectedUserIDs.value.toList()
        if (userIDs.isEmpty()) {
            AppToast.show("请选择好友")
            return
        }

        // 防重复：已有请求进行中时忽略
        if (_isInviting.value) return
        // The flag is set synchronously before launch, so a second tap on the same thread returns
        // at the check above.
        _isInviting.value = true

        screenModelScope.launch {
            try {
                GroupApi.invite(bizGroupId, userIDs)
                _isInviting.value = false
                debugLog("\uD83D\uDFE2", TAG, "邀请成功, bizGroupId=$bizGroupId, count=${userIDs.size}")
                // onSuccess runs inside screenModelScope after the flag is cleared; the selection
                // itself is left as it was.
                onSuccess()
            } catch (e: Exception) {
                _isInviting.value = false
                debugLog("\uD83D\uDFE1", TAG, "邀请失败: ${e.message}")
                // A non-blank server message from ApiException is shown; any other failure shows
                // the generic text.
                val msg = (e as? ApiException)?.serverMessage
                AppToast.show(if (!msg.isNullOrBlank()) msg else "邀请失败")
            }
        }
    }

    // ── 私有实现 ──

    private suspend fun suspendGetGroupMemberIDs(): Set<String> = suspendCoroutine { cont ->
        // offset=0, count=9999 拉取成员
        OpenIMGroupManager.getGroupMemberList(
            imGroupId,
            filter = 0,
            offset = 0,
            count = 9999,
            callback = object : OpenIMLoginCallback {
                // Both the parse failure and SDK errors resume with an empty set, so callers never
                // see an exception from this fetch.
                override fun onSuccess(data: String?) {
                    try {
                        cont.resume(parseGroupMemberUserIDs(data))
                    } catch (e: Exception) {
                        debugLog("\uD83D\uDFE1", TAG, "解析群成员JSON失败: ${e.message}")
                        cont.resume(emptySet())
                    }
                }
                override fun onError(code: Int, error: String) {
                    debugLog("\uD83D\uDFE1", TAG, "getGroupMemberList 失败: $code $error")
                    cont.resume(emptySet())
                }
            }
        )
    }

    /**
     * 解析群成员 JSON，返回 userID 集合。
     *
     * 依次尝试 userID、userId、user_id 字段；
     * 若元素不是对象，则按字符串数组解析。
     */
    private fun parseGroupMemberUserIDs(jsonStr: String?): Set<String> {
        // Null, blank, the literal "null" and "[]" return an empty set without parsing.
        if (jsonStr.isNullOrBlank() || jsonStr == "null" || jsonStr == "[]") return emptySet()
        return try {
            // Objects missing all three keys are dropped by mapNotNull;
            // [{"userID":"a"},{"user_id":"b"}] gives {a, b}. A primitive element makes jsonObject
            // throw and sends the whole array to the fallback below.
            val arr = Json.parseToJsonElement(jsonStr).jsonArray
            arr.mapNotNull { element ->
                element.jsonObject["userID"]?.jsonPrimitive?.content
                    ?: element.jsonObject["userId"]?.jsonPrimitive?.content
                    ?: element.jsonObject["user_id"]?.jsonPrimitive?.content
            }.toSet()
        } catch (_: Exception) {
            try {
                // This handles plain string arrays, so ["a","b"] gives {a, b}; an array mixing
                // objects and strings fails both passes.
                Json.parseToJsonElement(jsonStr).jsonArray
                    .map { it.jsonPrimitive.content }
                    .toSet()
            } catch (_: Exception) {
                // Any input that parses neither way becomes an empty set instead of an error.
                emptySet()
            }
        }
    }

    private suspend fun suspendGetFriendList(): List<OpenIMFriendInfo> = suspendCoroutine { cont ->
        OpenIMFriendshipManager.getFriendList(
            filterBlack = true,
            callback = object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    // filterBlack = true leaves blacklisted friends out of the invite list.
                    cont.resume(OpenIMFriendshipParser.parseFriendList(data))
                }
                override fun onError(code: Int, error: String) {
                    debugLog("\uD83D\uDFE1", TAG, "getFriendList 失败: $code $error")
                    cont.resume(emptyList())
                }
            }
        )
    }

    /**
     * The display name falls back from remark to nickname to userID. For example, remark "" and
     * nickname "Lin" give "Lin", and the section key is computed from that same string.
     */
    private fun OpenIMFriendInfo.toContactUI() = ContactItemUI(
        userID = userID,
        showName = remark.ifBlank { nickname.ifBlank { userID } },
        faceURL = faceURL,
        remark = remark,
        section = computeSection(remark.ifBlank { nickname.ifBlank { userID } })
    )

}
