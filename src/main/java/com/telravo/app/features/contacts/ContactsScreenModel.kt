/*
 * Holds the contacts screen state: the friend list, two loading flags and a search query, each
 * exposed as a read-only StateFlow. Friends are fetched from the business API, mapped to
 * ContactItemUI and sorted into letter sections. The sorted list is pushed to both the UI flow and
 * ContactsFriendCache. After that, IM events patch the list in place or trigger reloads. Opening a
 * chat turns the OpenIM conversation callback into a suspend call and hands the resulting ID back
 * to the UI.
 */
package com.telravo.app.features.contacts

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.telravo.app.core.util.HanPinyin

/**
 * 通讯录模块 ScreenModel.
 *
 * 好友列表取自业务端 [FriendApi.getFriendList], 由 IM 事件驱动增量更新,
 * 并以 [ContactsFriendCache] 进程级快照在页面重建时秒显.
 */
class ContactsScreenModel : ScreenModel {

    /**
     * Sorted friend list shown by the UI. Every write path either goes through sortedWithSection
     * or removes or patches entries in an already sorted list.
     */
    private val _friends = MutableStateFlow<List<ContactItemUI>>(emptyList())
    val friends: StateFlow<List<ContactItemUI>> = _friends.asStateFlow()

    /**
     * Set only by loadFriends. It also acts as its re-entry guard and is what forceReload polls.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Guard for refresh, separate from isLoading, so a refresh and a load can run at the same
     * time.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Only stored here; nothing in this class filters friends by it.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    init {
        // 进程缓存立即播 (上次数据).
        val cached = ContactsFriendCache.get()
        // A null or empty cache leaves the initial empty list in place, which lets the Connected
        // event still trigger a load.
        if (!cached.isNullOrEmpty()) {
            AppLogger.i("ContactsModel") { "进程缓存秒显好友 ${cached.size} 位，随后后台刷新" }
            _friends.value = cached
        }
        // Subscribing before the first load means friend events that arrive while the fetch is
        // running are still applied.
        observeEvents()
        // 仅在 IM 已启动且登录状态为 3 时立即加载, 否则等待事件触发.
        if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
            // Reached only when the IM service is booted and reports status 3. Otherwise Connected
            // or SyncFinish start the load later.
            loadFriends()
        } else {
            AppLogger.i("ContactsModel") { "IM 尚未就绪(booted=${OpenIMService.isBooted()}, status=${OpenIMService.loginStatus()})，等待事件触发" }
        }
    }

    override fun onDispose() { super.onDispose() }

    fun updateQuery(q: String) { _searchQuery.value = q }
    fun clearQuery() { _searchQuery.value = "" }

    /** 推送列表到 UI + 进程缓存. */
    private fun publish(list: List<ContactItemUI>) {
        // The UI flow and the process cache always receive the same list.
        _friends.value = list
        ContactsFriendCache.set(list)
    }

    /** 加载好友列表. 仅 IM 已就绪时请求业务端. */
    fun loadFriends() {
        // A second call while a fetch is in flight is dropped, not queued.
        if (_isLoading.value) return
        if (!OpenIMService.isBooted() || OpenIMService.loginStatus() != 3) {
            AppLogger.i("ContactsModel") { "IM 未就绪，跳过加载" }
            return
        }
        // Set synchronously, before launching, so an immediate second call already sees the guard.
        _isLoading.value = true
        AppLogger.i("ContactsModel") { "开始加载好友列表（业务端）..." }
        screenModelScope.launch {
            try {
                val raw = suspendGetFriendList(true)
                AppLogger.i("ContactsModel") { "好友列表加载完成，共 ${raw.size} 位好友" }
                publish(sortedWithSection(raw))
            } catch (e: Exception) {
                AppLogger.w("ContactsModel") { "加载好友失败: ${e.message}" }
            } finally { _isLoading.value = false }
        }
    }

    /**
     * Pull-to-refresh path. Unlike loadFriends, it does not check IM readiness before calling the
     * API.
     */
    fun refresh() {
        if (_isRefreshing.value) return
        _isRefreshing.value = true
        screenModelScope.launch {
            try {
                val list = suspendGetFriendList(true)
                publish(sortedWithSection(list))
            } catch (e: Exception) {
                AppLogger.w("ContactsModel") { "刷新好友失败: ${e.message}" }
            } finally { _isRefreshing.value = false }
        }
    }

    /** 订阅 IM 事件.
     * FriendAdded/Deleted/FriendInfoChanged: 就地更新列表.
     * Connected: 列表为空时加载.
     * SyncFinish: 等待进行中的加载后重新加载.
     * FriendProfileRefreshed: 更新对应好友的 VIP 字段.
     */
    private fun observeEvents() {
        // Collection runs for the lifetime of screenModelScope, and each event is handled in the
        // order it was emitted.
        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.FriendAdded -> {
                        handleFriendAdded(event.info)
                    }
                    is AppEvent.FriendDeleted -> {
                        handleFriendDeleted(event.info)
                    }
                    is AppEvent.FriendInfoChanged -> {
                        handleFriendChanged(event.info)
                    }
                    is AppEvent.Connected -> {
                        AppLogger.i("ContactsModel") { "收到 Connected 事件，尝试加载本地好友" }
                        // Connected only loads when nothing is shown yet, so a non-empty cached
                        // list is not refetched here.
                        if (_friends.value.isEmpty()) {
                            loadFriends()
                        }
                    }
                    is AppEvent.SyncFinish -> {
                        AppLogger.i("ContactsModel") { "收到 SyncFinish 事件，重新加载好友" }
                        forceReload()
                    }
                    is AppEvent.FriendProfileRefreshed -> {
                        handleFriendProfileRefreshed(event.userId)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Polls every 30 ms while a load is running. The waited counter goes 0, 30 … 1980 and then
     * stops at 2010, so the wait is about 2 s at most. If the load is still running after that,
     * loadFriends returns at its guard and this reload is lost.
     */
    private fun forceReload() {
        screenModelScope.launch {
            var waited = 0
            while (_isLoading.value && waited < 2000) {
                delay(30L); waited += 30
            }
            loadFriends()
        }
    }

    /** FriendAdded: 不在列表中时加入并重新分组排序. */
    private fun handleFriendAdded(info: OpenIMFriendInfo) {
        AppLogger.i("ContactsModel") { "FriendAdded: ${info.userID}" }
        // Adding a user who is already listed changes nothing. A new entry forces a full re-sort
        // so its section position is correct.
        _friends.update { current ->
            if (current.any { it.userID == info.userID }) current
            else sortedWithSection(current + toUI(info))
        }
        ContactsFriendCache.set(_friends.value)
    }

    private fun handleFriendDeleted(info: OpenIMFriendInfo) {
        AppLogger.i("ContactsModel") { "FriendDeleted: ${info.userID}" }
        // filterNot keeps the existing order, so removing an entry needs no re-sort.
        _friends.update { current -> current.filterNot { it.userID == info.userID } }
        ContactsFriendCache.set(_friends.value)
    }

    private fun handleFriendChanged(info: OpenIMFriendInfo) {
        AppLogger.i("ContactsModel") { "FriendInfoChanged: ${info.userID}" }
        _friends.update { current ->
            val updated = current.toMutableList()
            // A change for a user who is not listed yet is treated as an add.
            val i = updated.indexOfFirst { it.userID == info.userID }
            if (i >= 0) {
                val fresh = toUI(info)
                // Only name, avatar, remark and section are replaced. The VIP fields keep their
                // current values because toUI does not fill them.
                updated[i] = updated[i].copy(
                    showName = fresh.showName,
                    faceURL = fresh.faceURL,
                    remark = fresh.remark,
                    section = fresh.section,
                )
                // A re-sort is needed because a new name can move the entry to another section or
                // position.
                sortedWithSection(updated)
            } else sortedWithSection(current + toUI(info))
        }
        ContactsFriendCache.set(_friends.value)
    }

    /** 好友资料刷新后, 从本地库读取该好友的 VIP 字段, 只更新列表中的这一位 ([rawUserId]). */
    private fun handleFriendProfileRefreshed(rawUserId: String) {
        // An empty ID is ignored, since it could not match a listed friend.
        if (rawUserId.isEmpty()) return
        try {
            val serverUserId = AccountManager.getCurrentServerUserId()
            val dbFriend = ChatDatabaseManager.getInstance()
                .getAllFriends(serverUserId)
                .firstOrNull { it.userId == rawUserId } ?: return
            // The entry counts as VIP only when the VIP flag is set and the membership is not
            // expired.
            val newIsVip = dbFriend.isVip && !dbFriend.vipExpired
            _friends.update { current ->
                val i = current.indexOfFirst { it.userID == rawUserId }
                if (i < 0) return@update current
                val item = current[i]
                // Returning the same list when nothing changed leaves the flow value unchanged, so
                // no new emission is made.
                if (item.isVip == newIsVip && item.vipLevel == dbFriend.vipLevel) {
                    return@update current
                }
                AppLogger.i("ContactsModel") {
                    "好友 VIP 状态刷新 userId=$rawUserId isVip=$newIsVip vipLevel=${dbFriend.vipLevel}"
                }
                val updated = current.toMutableList()
                updated[i] = item.copy(
                    isVip = newIsVip,
                    vipLevel = dbFriend.vipLevel,
                )
                updated
            }
        } catch (e: Throwable) {
            AppLogger.w("ContactsModel") { "handleFriendProfileRefreshed 失败: ${e.message}" }
        }
    }

    /**
     * 点击联系人进入单聊.
     *
     * 流程:
     * 1. [OpenIMConversationManager.getOneConversation] 获取单聊会话
     * 2. 从回调中解析 conversationID
     * 3. 通过回调通知 UI 层跳转到聊天页
     *
     * @param contact 目标联系人
     * @param onReady 会话就绪回调, 携带 conversationID
     */
    fun openChat(contact: ContactItemUI, onReady: (conversationID: String) -> Unit) {
        // Blank IDs are rejected before any SDK call.
        if (contact.userID.isBlank()) {
            AppLogger.w("ContactsModel") { "openChat: userID 为空，忽略" }
            return
        }

        screenModelScope.launch {
            val conversationID = suspendGetOneConversation(contact.userID)
            // An empty string is the failure signal from suspendGetOneConversation, so onReady is
            // not called.
            if (conversationID.isNotEmpty()) {
                AppLogger.i("ContactsModel") { "openChat ok userID=${contact.userID} conversationID=$conversationID" }
                onReady(conversationID)
            } else {
                AppLogger.w("ContactsModel") { "openChat 获取会话失败 userID=${contact.userID}" }
            }
        }
    }

    // ─── SDK 挂起封装 ────────────────────────────────────────────────────────

    /**
     * 从业务端拉取好友列表并映射为 [ContactItemUI].
     *
     * @param filterBlack 是否过滤掉黑名单好友
     */
    private suspend fun suspendGetFriendList(filterBlack: Boolean): List<ContactItemUI> {
        val raw = FriendApi.getFriendList()
        AppLogger.i("ContactsModel") { "业务端返回 ${raw.size} 条好友" }
        // 记 VIP 数与前 3 条 VIP 样本.
        val vipSample = raw.filter { it.isVip }.take(3).joinToString {
            "uid=${it.userId} isVip=${it.isVip} vipExpired=${it.vipExpired} vipLevel=${it.vipLevel}"
        }
        AppLogger.i("ContactsModel") {
            "VIP好友数=${raw.count { it.isVip }}/${raw.size} 抽样=[$vipSample]"
        }
        // Both empty returns make the caller publish an empty list, which clears the friends
        // shown.
        if (raw.isEmpty()) return emptyList()
        // Entries whose black field equals "Y" are dropped. Any other value, including blank, is
        // kept.
        val all = if (filterBlack) raw.filter { it.black != "Y" } else raw
        AppLogger.i("ContactsModel") { "过滤黑名单后剩余 ${all.size} 位好友" }
        if (all.isEmpty()) return emptyList()
        // 显示名优先级: 备注 > 昵称 > 用户号 > userId.
        val mapped = all.map { item ->
            val displayName = item.remark.ifBlank {
                item.nickname.ifBlank { item.userNo.ifBlank { item.userId } }
            }
            ContactItemUI(
                item.userId,
                displayName,
                item.portrait,
                item.remark,
                computeSection(displayName),
                item.isVip && !item.vipExpired,
                item.vipLevel,
                item.isPrettyNumber,
            )
        }
        // 记映射后 ContactItemUI VIP 数.
        AppLogger.i("ContactsModel") { "映射后 ContactItemUI VIP数=${mapped.count { c -> c.isVip }}/${mapped.size}" }
        return mapped
    }

}

@JvmName("toUIOf")
internal fun toUI(info: OpenIMFriendInfo): ContactItemUI = info.toUI()

/**
 * Name priority is remark, then nickname, then userID. Unlike the API mapping, userNo is not used.
 * No VIP values are passed.
 */
internal fun OpenIMFriendInfo.toUI(): ContactItemUI {
    val show = remark.takeIf { it.isNotBlank() } ?: nickname.takeIf { it.isNotBlank() } ?: userID
    return ContactItemUI(
        userID = userID,
        showName = show,
        faceURL = faceURL,
        remark = remark,
        section = computeSection(show),
    )
}

/**
 * A name with no letter from HanPinyin goes into the "#" section.
 */
internal fun computeSection(
    name: String,
): String = HanPinyin.firstLetterOrNull(name) ?: "#"

// 列表排序：索引分组优先（# 置末），再按分组字母、姓名拼音排序，同拼音按 showName 兜底。
@JvmName("sortedWithSectionOf")
internal fun sortedWithSection(list: List<ContactItemUI>): List<ContactItemUI> = list.sortedWithSection()

/**
 * The first key places "#" last, and the remaining sections sort as strings. For example, sections
 * B, #, A sort to A, B, #. Within a section, entries are ordered by name pinyin and then by full
 * showName.
 */
internal fun List<ContactItemUI>.sortedWithSection(): List<ContactItemUI> {
    if (isEmpty()) return this
    // Pinyin is computed once per entry instead of inside each comparison.
    val withPinyin = this.map { it to HanPinyin.pinyinSpellOfName(it.showName) }
    return withPinyin
        .sortedWith(
            compareBy<Pair<ContactItemUI, String>>(
                { if (it.first.section == "#") 1 else 0 }, // # 置末
                { it.first.section },
                { it.second },          // 姓名拼音
                { it.first.showName },  // 同拼音按整名兜底
            ),
        )
        .map { it.first }
}

/** 协程封装 [OpenIMConversationManager.getOneConversation]; 失败时返回空串. */
internal suspend fun suspendGetOneConversation(peerUserID: String): String {
    // Each callback path resumes the continuation with a string, so the caller gets "" on SDK
    // error as well as on an unparseable response.
    return suspendCoroutine { cont ->
        OpenIMConversationManager.getOneConversation(
            peerUserID,
            1,
            object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    val conversationInfo = OpenIMConversationParser.parseConversation(data)
                    // A parse result that is null or has no ID becomes "", the same as an error.
                    val conversationID = conversationInfo?.conversationID ?: ""
                    cont.resume(conversationID)
                }
                override fun onError(code: Int, error: String) {
                    AppLogger.w("ContactsModel") { "getOneConversation 失败: $code $error" }
                    cont.resume("")
                }
            },
        )
    }
}
