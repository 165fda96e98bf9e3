/*
 * Runs a keyword search over friends, groups and chat history and exposes each result list, plus
 * loading and friend-request state, as StateFlows for the screen to collect. Typing goes through
 * updateQuery, which waits 300 ms before calling performSearch in screenModelScope, while
 * selectCategory reruns the search at once; both cancel the previous searchJob first.
 * performSearch uses the selected category to choose which searches run. With onlyMine set,
 * friends and groups are filtered locally from lists that are cached after the first successful
 * load; otherwise server results are used, with exact user-ID matches from the SDK merged in. The
 * friend, applied and applying ID sets are loaded lazily on the first query and let applyFriend
 * skip repeat requests.
 */
package com.telravo.app.features.search

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.toUI
import com.telravo.app.features.contacts.group.GroupItemUI
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMFriendshipParser
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.SearchGlobalMessagesResult
import com.telravo.app.openim.SearchResultItemData
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.telravo.app.api.model.FriendSearchItem
import com.telravo.app.api.model.GroupSearchItem
import com.telravo.app.features.contacts.computeSection

/**
 * onlyMine switches friend and group search to local filtering of the user's own lists, and it
 * also turns off loading of the friend-request state.
 */
class SearchScreenModel(private val onlyMine: Boolean = false) : ScreenModel {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _selectedCategory = MutableStateFlow<SearchCategory?>(null)
    val selectedCategory: StateFlow<SearchCategory?> = _selectedCategory.asStateFlow()

    private val _friends = MutableStateFlow<List<ContactItemUI>>(emptyList())
    val friends: StateFlow<List<ContactItemUI>> = _friends.asStateFlow()

    private val _groups = MutableStateFlow<List<GroupItemUI>>(emptyList())
    val groups: StateFlow<List<GroupItemUI>> = _groups.asStateFlow()

    private val _chatHistoryResults = MutableStateFlow<List<SearchResultItemData>>(emptyList())
    val chatHistoryResults: StateFlow<List<SearchResultItemData>> = _chatHistoryResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    /**
     * Holds the total that the SDK reports, kept apart from the listed items, which come from a
     * single page of at most 50.
     */
    private val _chatHistoryTotalCount = MutableStateFlow(0)
    val chatHistoryTotalCount: StateFlow<Int> = _chatHistoryTotalCount.asStateFlow()

    /** 添加好友关系状态：已成为好友的用户 ID 集合 */
    private val _friendIds = MutableStateFlow<Set<String>>(emptySet())
    val friendIds: StateFlow<Set<String>> = _friendIds.asStateFlow()

    /** 添加好友关系状态：已申请过的用户 ID 集合 */
    private val _appliedIds = MutableStateFlow<Set<String>>(emptySet())
    val appliedIds: StateFlow<Set<String>> = _appliedIds.asStateFlow()

    /** 添加好友关系状态：正在申请中的用户 ID 集合 */
    private val _applyingIds = MutableStateFlow<Set<String>>(emptySet())
    val applyingIds: StateFlow<Set<String>> = _applyingIds.asStateFlow()

    /**
     * Set to true before the loads finish and never reset, so the relation sets are requested once
     * per model even if those requests fail.
     */
    private var relationStateLoaded = false

    /**
     * The current pending or running search. Cancelling it before a new launch makes a superseded
     * search stop at its next suspension point instead of writing stale results.
     */
    private var searchJob: Job? = null

    /**
     * Both caches are filled only on success and are kept for the model's lifetime; a failed load
     * leaves them null, so the next call tries again.
     */
    private var myJoinedGroupsCache: List<ChatGroup>? = null
    private var myFriendListCache: List<OpenIMFriendInfo>? = null

    /**
     * Returns the cached joined groups or fetches them once; any Throwable from the API yields an
     * empty list without caching it.
     */
    private suspend fun myJoinedGroups(): List<ChatGroup> {
        myJoinedGroupsCache?.let { return it }
        return try {
            val result = GroupApi.getGroupList()
            myJoinedGroupsCache = result
            result
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Turns the SDK callback into a suspend call. An SDK error resumes with an empty list and does
     * not fill the cache.
     */
    private suspend fun myFriendList(): List<OpenIMFriendInfo> {
        myFriendListCache?.let { return it }
        return suspendCancellableCoroutine { cont ->
            OpenIMFriendshipManager.getFriendList(filterBlack = true, object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    val result = OpenIMFriendshipParser.parseFriendList(data)
                    myFriendListCache = result
                    cont.resume(result)
                }

                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) println("🟡 [SearchModel] getFriendList 失败: $code $error")
                    cont.resume(emptyList())
                }
            })
        }
    }

    /**
     * Called on every keystroke. ensureRelationState does its work only on the first call.
     */
    fun updateQuery(q: String) {
        _query.value = q
        ensureRelationState()
        // A whitespace-only query counts as blank: it clears every result list and the count, and
        // cancels any pending search.
        if (q.isBlank()) {
            _friends.value = emptyList()
            _groups.value = emptyList()
            _chatHistoryResults.value = emptyList()
            _chatHistoryTotalCount.value = 0
            _isSearching.value = false
            searchJob?.cancel()
            return
        }
        // 防抖：300ms
        searchJob?.cancel()
        // Example: typing "a" then "ab" within 300 ms cancels the first job during its delay, so
        // only "ab" is searched.
        searchJob = screenModelScope.launch {
            delay(300)
            performSearch(q)
        }
    }

    /**
     * Unlike updateQuery there is no debounce: the current query is searched again right away
     * under the new category.
     */
    fun selectCategory(category: SearchCategory) {
        _selectedCategory.value = category
        // 切换分类时重新触发搜索（如果有关键词）
        if (_query.value.isNotBlank()) {
            searchJob?.cancel()
            searchJob = screenModelScope.launch {
                performSearch(_query.value)
            }
        }
    }

    /**
     * Only resets the filter. Results already shown stay until the next search runs.
     */
    fun clearCategory() {
        _selectedCategory.value = null
    }

    /**
     * The searches run one after another in one coroutine. The finally block resets isSearching
     * even when the job is cancelled or a search throws.
     */
    private suspend fun performSearch(keyword: String) {
        _isSearching.value = true
        try {
            // The category is read once, so switching mid-search does not change which searches
            // this run performs.
            val category = _selectedCategory.value
            // 联系人搜索（无分类 或 CONTACTS 分类）
            if (category == null || category == SearchCategory.CONTACTS) {
                searchFriends(keyword)
                searchGroups(keyword)
            }
            // 聊天记录搜索（无分类 或 CHAT_HISTORY 分类）
            if (category == null || category == SearchCategory.CHAT_HISTORY) {
                searchChatHistory(keyword)
            }
        } finally {
            _isSearching.value = false
        }
    }

    private suspend fun searchFriends(keyword: String) {
        try {
            if (onlyMine) {
                // The local match uses the trimmed keyword against nickname, remark and userID,
                // ignoring case. Entries with a blank userID are dropped.
                val k = keyword.trim()
                val list = myFriendList().filter {
                    it.userID.isNotBlank() &&
                        (it.nickname.contains(k, ignoreCase = true) ||
                            it.remark.contains(k, ignoreCase = true) ||
                            it.userID.contains(k, ignoreCase = true))
                }
                _friends.value = list.map { it.toUI() }
            } else {
                // The server search receives the keyword untrimmed.
                val apiFriends = com.telravo.app.api.FriendApi.search(keyword)
                // OpenIM SDK 的 searchFriends 结果中精确匹配用户ID的，合并到接口结果（跳过接口已有的 userID）
                val sdkFriends = runCatching { suspendSearchFriends(keyword) }.getOrElse { if (it is CancellationException) throw it else emptyList() }
                // Only SDK results whose userID equals the trimmed keyword are kept. Example:
                // keyword " u123 " keeps "u123" and drops "u1234"; "u123" is appended only if the
                // API results lack it.
                val sdkExact = sdkFriends.filter { it.userID == keyword.trim() }
                val seen = apiFriends.map { it.userId }.toSet()
                val merged = apiFriends.toMutableList()
                for (f in sdkExact) {
                    if (f.userID !in seen) {
                        merged.add(
                            com.telravo.app.api.model.FriendSearchItem(
                                f.userID,
                                f.nickname,
                                portrait = f.faceURL,
                            ),
                        )
                    }
                }
                _friends.value = merged.filter { it.userId.isNotBlank() }.map { it.toContactUI() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [SearchModel] 搜索好友失败: ${e.message}")
            _friends.value = emptyList()
        }
    }

    private suspend fun searchGroups(keyword: String) {
        try {
            if (onlyMine) {
                _groups.value = myJoinedGroups()
                    .filter { it.matchesMyGroupKeyword(keyword) }
                    .map { it.toMyGroupUI() }
            } else {
                // Only the first page of server group results is requested.
                val apiGroups = GroupApi.search(pageNum = 1, param = keyword)
                _groups.value = apiGroups.map { it.toGroupUI() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [SearchModel] 搜索群组失败: ${e.message}")
            _groups.value = emptyList()
        }
    }

    /**
     * Friend remarks come only from the cached friend list; this method never fetches it. Remarks
     * therefore appear only after a local friend search or the relation-state load has filled the
     * cache.
     */
    private suspend fun searchChatHistory(keyword: String) {
        try {
            val result = suspendSearchGlobalMessages(keyword)
            val remarkByUserId = myFriendListCache
                ?.filter { it.userID.isNotBlank() && it.remark.isNotBlank() }
                ?.associate { it.userID to it.remark }
                .orEmpty()
            // When there are no remarks the SDK items are used unchanged, which avoids copying
            // each one.
            val items =
                if (remarkByUserId.isEmpty()) result.items
                else result.items.map { it.withFriendRemark(remarkByUserId) }
            _chatHistoryResults.value = items
            _chatHistoryTotalCount.value = result.totalCount
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [SearchModel] 搜索聊天记录失败: ${e.message}")
            _chatHistoryResults.value = emptyList()
            _chatHistoryTotalCount.value = 0
        }
    }

    /** 懒加载好友/申请集合 */
    private fun ensureRelationState() {
        // In onlyMine mode nothing is loaded, so friendIds and appliedIds stay empty.
        if (onlyMine || relationStateLoaded) return
        relationStateLoaded = true

        // 1) 加载好友 ID 集合
        screenModelScope.launch {
            // A failure is only logged, and the set keeps its previous value, initially empty.
            runCatching {
                val friendList = myFriendList()
                _friendIds.value = friendList.map { it.userID }.filter { it.isNotBlank() }.toSet()
            }.onFailure {
                if (AppConfig.App.debug) println("🟡 [SearchModel] 加载好友集合失败: ${it.message}")
            }
        }

        // 2) 从服务端加载已申请 ID 集合
        screenModelScope.launch {
            runCatching {
                val sent = FriendApi.sentApplicationList()
                // Only sent applications whose handleResult equals APPLY_HANDLE_PENDING count as
                // already applied.
                _appliedIds.value = sent
                    .filter { it.handleResult == APPLY_HANDLE_PENDING }
                    .map { it.toUserId }
                    .filter { it.isNotBlank() }
                    .toSet()
            }.onFailure {
                if (AppConfig.App.debug) println("🟡 [SearchModel] 加载已申请集合失败: ${it.message}")
            }
        }
    }

    /** 申请添加好友（带防重保护） */
    fun applyFriend(userId: String) {
        // A blank ID, an existing friend, an already-applied ID or an ID with a request in flight
        // is ignored, so repeated taps send one request.
        if (userId.isBlank()) return
        if (userId in _friendIds.value) return
        if (userId in _appliedIds.value) return
        if (userId in _applyingIds.value) return

        // The ID is marked as applying before the coroutine starts, so a second call made before
        // the request finishes hits the guard above.
        _applyingIds.value = _applyingIds.value + userId
        screenModelScope.launch {
            try {
                val ok = FriendApi.apply(
                    userId = userId,
                    source = FriendSource.SEARCH,
                    reason = "请求添加好友",
                    remark = "",
                )
                // A true result marks the user as a friend and posts a profile refresh; false
                // records the user as applied.
                if (ok) {
                    _friendIds.value = _friendIds.value + userId
                    AppEventBus.post(AppEvent.FriendProfileRefreshed(userId))
                } else {
                    _appliedIds.value = _appliedIds.value + userId
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [SearchModel] 添加好友失败: ${e.message}")
            } finally {
                // Removing the ID runs even after an exception. In that case neither set was
                // updated, so the user can apply again.
                _applyingIds.value = _applyingIds.value - userId
            }
        }
    }

    /**
     * SDK errors resume with an empty list rather than throwing, so the caller's fallback only
     * handles exceptions from parsing or cancellation.
     */
    private suspend fun suspendSearchFriends(keyword: String) =
        suspendCancellableCoroutine<List<OpenIMFriendInfo>> { cont ->
            OpenIMFriendshipManager.searchFriends(
                keywords = listOf(keyword),
                isSearchUserID = true,
                isSearchNickname = true,
                isSearchRemark = true,
                callback = object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) {
                        cont.resume(OpenIMFriendshipParser.parseFriendList(data))
                    }

                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) println("🟡 [SearchModel] searchFriends 失败: $code $error")
                        cont.resume(emptyList())
                    }
                },
            )
        }

    /**
     * Requests the first page of 50 messages matching the single keyword.
     */
    private suspend fun suspendSearchGlobalMessages(keyword: String) =
        suspendCancellableCoroutine<SearchGlobalMessagesResult> { cont ->
            OpenIMMessageManager.searchGlobalMessages(
                keywordList = listOf(keyword),
                pageIndex = 1,
                count = 50,
                callback = object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) {
                        cont.resume(OpenIMMessageParser.parseSearchGlobalMessagesResult(data))
                    }

                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) {
                            println("🟡 [SearchModel] searchGlobalMessages 失败: $code $error")
                        }
                        // On error the parser is given null, so this path yields whatever result
                        // it builds from no data rather than throwing.
                        cont.resume(OpenIMMessageParser.parseSearchGlobalMessagesResult(null))
                    }
                },
            )
        }
}

/**
 * The handleResult value that appliedIds treats as a still-pending request.
 */
private const val APPLY_HANDLE_PENDING = 0

/** 单聊结果：从会话 ID 中找出有备注的用户，补上好友备注。 */
internal fun SearchResultItemData.withFriendRemark(
    remarks: Map<String, String>,
): SearchResultItemData {
    // Results whose conversationType is not 1 are returned unchanged.
    if (conversationType != 1) return this
    // Example: "si_u1_u2" becomes ["u1", "u2"]; if only "u2" has a remark, the copy gets u2's
    // remark. With no match the original item is returned.
    val uid = conversationID.removePrefix("si_").split("_")
        .firstOrNull { remarks.containsKey(it) } ?: return this
    return copy(remark = remarks.getValue(uid))
}

/** 缓存好友 → 联系人条目。 */
internal fun FriendSearchItem.toContactUI(): ContactItemUI {
    // A blank nickname falls back to userId, and the section is computed from the name that is
    // shown.
    val name = nickname.ifBlank { userId }
    return ContactItemUI(
        userId,
        name,
        portrait,
        "",
        computeSection(name),
    )
}

/** 群搜索条目 → 群列表条目。 */
internal fun GroupSearchItem.toGroupUI(): GroupItemUI {
    // groupId is not a String here, so it is converted both for the ID and for the blank-name
    // fallback. memberCount is fixed at 0.
    val name = groupName.ifBlank { groupId.toString() }
    return GroupItemUI(
        groupID = groupId.toString(),
        groupName = name,
        faceURL = portrait,
        memberCount = 0,
        section = computeSection(name),
        isPrettyNumber = isPrettyNumber,
        groupNo = groupNo,
    )
}

/**
 * 我的群本地搜索：群名 / groupNo / groupId / openimGroupId 子串（忽略大小写），trim 后非空。
 */
internal fun ChatGroup.matchesMyGroupKeyword(keyword: String): Boolean {
    val trimmed = keyword.trim()
    // Example: " 88 " is trimmed to "88" and matches a group whose groupNo is "10880".
    if (trimmed.isBlank()) return false
    return groupName.contains(trimmed, ignoreCase = true) ||
        (groupNo.isNotBlank() && groupNo.contains(trimmed, ignoreCase = true)) ||
        (groupId.isNotBlank() && groupId.contains(trimmed, ignoreCase = true)) ||
        (openimGroupId.isNotBlank() && openimGroupId.contains(trimmed, ignoreCase = true))
}

/** 我的群缓存 → 群列表条目。 */
internal fun ChatGroup.toMyGroupUI(): GroupItemUI {
    // memberTotal is a string; "12" becomes 12, and an empty or non-numeric value becomes 0.
    val name = groupName.ifBlank { groupId }
    return GroupItemUI(
        groupID = groupId,
        groupName = name,
        faceURL = portrait,
        memberCount = memberTotal.toIntOrNull() ?: 0,
        section = computeSection(name),
        openimGroupId = openimGroupId,
        groupNo = groupNo,
    )
}
