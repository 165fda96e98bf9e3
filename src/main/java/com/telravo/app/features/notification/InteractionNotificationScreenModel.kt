/*
 * Backs the interaction-notification page by keeping full received and sent lists and deriving the
 * visible list from the chosen tab, the type filter and a per-account set of locally hidden ids.
 * On creation it shows the prefetch cache at once, then fetches the feed, stores a new snapshot
 * and clears the badge. Events about friend or group applications trigger a full reload. Accepting
 * or rejecting calls the matching API and then patches the item's status locally. Every change to
 * a list, the tab, the filter or the hidden ids ends in applyFilter, which rebuilds the visible
 * list.
 */
package com.telravo.app.features.notification

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.features.prefetch.PageDataCache

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 互动消息页 ScreenModel
 */
class InteractionNotificationScreenModel : ScreenModel {

    /**
     * Only applyFilter writes this, always from the full lists, so it is never edited in place.
     */
    private val _notifications = MutableStateFlow<List<NotificationItemUI>>(emptyList())
    val notifications: StateFlow<List<NotificationItemUI>> = _notifications.asStateFlow()

    /**
     * Tab 0 shows received items, and any other value shows sent items.
     */
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    private val _selectedFilter = MutableStateFlow(NotificationFilter.ALL)
    val selectedFilter: StateFlow<NotificationFilter> = _selectedFilter.asStateFlow()

    /**
     * Starts true, so the page shows loading even while cache-seeded items are already visible.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * The full, unfiltered lists, which are replaced as a whole rather than mutated.
     */
    private var allReceivedNotifications: List<NotificationItemUI> = emptyList()
    private var allSentNotifications: List<NotificationItemUI> = emptyList()

    /** 已清空的消息 ID 集合，按账号持久化，显示时过滤掉 */
    private val clearedIds: MutableSet<String> = loadClearedIds().toMutableSet()

    init {
        // The cache seed must come before the network load so that cached items fill the screen
        // until the fetch finishes.
        NotificationBadgeManager.refreshBadgeCount()
        // 首帧先用预热缓存垫底
        seedFromCache()
        loadNotifications()
        observeEvents()
    }

    fun selectTab(tab: Int) {
        _selectedTab.value = tab
        applyFilter()
    }

    fun selectFilter(filter: NotificationFilter) {
        _selectedFilter.value = filter
        applyFilter()
    }

    /**
     * 同意申请：好友申请走 FriendApi，群申请走 GroupApi
     */
    fun acceptRequest(id: String) {
        screenModelScope.launch {
            // The id is looked up only in the visible list, so an item hidden by the current tab,
            // filter or cleared set is silently ignored.
            val ui = _notifications.value.firstOrNull { it.id == id } ?: return@launch
            try {
                // Other types make no API call, but their status is still updated below.
                when (ui.type) {
                    NotificationType.FRIEND_REQUEST -> FriendApi.applyAgree(ui.applyId)
                    NotificationType.GROUP_REQUEST -> GroupApi.applyAgree(ui.applyId)
                    else -> Unit
                }
                updateStatus(id, NotificationStatus.ACCEPTED)
                // Only friend requests are re-fetched afterwards; group requests keep just the
                // local status patch.
                if (ui.type == NotificationType.FRIEND_REQUEST) refreshFriendApplications()
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [NotifScreenModel] ${"同意失败: ${e.message}"}")
                }
            }
        }
    }

    /**
     * 拒绝申请：好友申请走 FriendApi，群申请走 GroupApi
     */
    fun rejectRequest(id: String) {
        screenModelScope.launch {
            val ui = _notifications.value.firstOrNull { it.id == id } ?: return@launch
            try {
                when (ui.type) {
                    NotificationType.FRIEND_REQUEST -> FriendApi.applyReject(ui.applyId)
                    NotificationType.GROUP_REQUEST -> GroupApi.applyReject(ui.applyId)
                    else -> Unit
                }
                updateStatus(id, NotificationStatus.REJECTED)
                if (ui.type == NotificationType.FRIEND_REQUEST) refreshFriendApplications()
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [NotifScreenModel] ${"拒绝失败: ${e.message}"}")
                }
            }
        }
    }

    // ===== 私有 =====

    private fun seedFromCache() {
        // Returns with nothing shown when no prefetch snapshot exists.
        val cached = PageDataCache.peekInteraction() ?: return
        allReceivedNotifications = cached.received
        allSentNotifications = cached.sent
        applyFilter()
        if (AppConfig.App.debug) {
            println("🟢 [NotifScreenModel] ${"首帧用预热缓存垫底：收到 ${cached.received.size} 条 / 发出 ${cached.sent.size} 条"}")
        }
    }

    private fun loadNotifications() {
        screenModelScope.launch {
            // Set again here because event-driven reloads reuse this method after the first load.
            _isLoading.value = true
            try {
                val feed = InteractionFeed.fetch()
                allReceivedNotifications = feed.received
                allSentNotifications = feed.sent

                // A failure to store the total is swallowed so that it cannot stop caching and
                // display.
                try {
                    SettingsManager.put("last_seen_interaction_total", feed.total.toString())
                } catch (_: Exception) { }

                PageDataCache.putInteraction(
                    PageDataCache.InteractionSnapshot(
                        received = feed.received,
                        sent = feed.sent,
                        total = feed.total,
                    )
                )

                applyFilter()
                // The badge is cleared only after a successful fetch.
                NotificationBadgeManager.clearBadge()
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [NotifScreenModel] ${"加载失败: ${e.message}"}")
                }
            } finally {
                // Runs on failure too; the lists from before the failed fetch stay on screen.
                _isLoading.value = false
            }
        }
    }

    /**
     * 筛选逻辑：按当前标签页和类型筛选，并过滤已清空的消息
     */
    private fun applyFilter() {
        // For example, tab 1 with filter LIKE keeps sent items of type LIKE or COMMENT_LIKE.
        val base = if (_selectedTab.value == 0) allReceivedNotifications else allSentNotifications
        val filtered = when (_selectedFilter.value) {
            NotificationFilter.ALL -> base
            NotificationFilter.FRIEND_REQUEST -> base.filter { it.type == NotificationType.FRIEND_REQUEST }
            NotificationFilter.GROUP_REQUEST -> base.filter { it.type == NotificationType.GROUP_REQUEST }
            NotificationFilter.LIKE -> base.filter { it.type == NotificationType.LIKE || it.type == NotificationType.COMMENT_LIKE }
            NotificationFilter.COMMENT -> base.filter { it.type == NotificationType.COMMENT }
            NotificationFilter.FOLLOW -> base.filter { it.type == NotificationType.FOLLOW }
            NotificationFilter.SYSTEM -> base.filter { it.type == NotificationType.SYSTEM_NOTIFICATION }
        }
        // Hidden ids are removed last, so they stay hidden under every tab and filter.
        _notifications.value = filtered.filter { it.id !in clearedIds }
    }

    private fun clearedStorageKey(): String {
        // With no current account the key becomes "interaction_cleared_default".
        val accountId: String = AccountManager.currentAccountId ?: "default"
        return "interaction_cleared_${accountId}"
    }

    private fun loadClearedIds(): Set<String> {
        val raw = SettingsManager.get(clearedStorageKey(), "")
        // For example, "a, b,,c" becomes {a, b, c} after trimming and dropping blank entries.
        return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    private fun persistClearedIds() {
        SettingsManager.put(clearedStorageKey(), clearedIds.joinToString(","))
    }

    /** 删除单条交互消息（仅本机隐藏） */
    fun deleteItem(id: String) {
        // Adding an id that is already hidden changes nothing, but the set is still written out
        // again.
        clearedIds.add(id)
        persistClearedIds()
        applyFilter()
    }

    /** 清空收到和发出的全部交互消息（记录 ID，本机隐藏） */
    fun clearAll() {
        (allReceivedNotifications + allSentNotifications).forEach { clearedIds.add(it.id) }
        // The whole set is saved after the loop, not once per item.
        persistClearedIds()
        applyFilter()
    }

    private fun updateStatus(id: String, status: NotificationStatus) {
        // Both lists are patched because the id may sit in either one.
        allReceivedNotifications = allReceivedNotifications.map {
            if (it.id == id) it.copy(status = status) else it
        }
        allSentNotifications = allSentNotifications.map {
            if (it.id == id) it.copy(status = status) else it
        }
        applyFilter()
    }

    private fun refreshFriendApplications() {
        screenModelScope.launch {
            // The two fetches run one after the other, and a null result leaves that side's list
            // untouched.
            val received = InteractionFeed.friendApplicationsAsRecipient()
            val sent = InteractionFeed.friendApplicationsAsApplicant()
            if (received != null) {
                // Every old friend request is swapped for the fresh ones, other types are kept,
                // and the merged list is re-sorted newest first by timestamp.
                allReceivedNotifications = (received + allReceivedNotifications.filter { it.type != NotificationType.FRIEND_REQUEST })
                    .sortedByDescending { it.timestamp }
            }
            if (sent != null) {
                allSentNotifications = (sent + allSentNotifications.filter { it.type != NotificationType.FRIEND_REQUEST })
                    .sortedByDescending { it.timestamp }
            }
            applyFilter()
        }
    }

    private fun observeEvents() {
        screenModelScope.launch {
            // Collection lasts for the lifetime of screenModelScope, and each matching event
            // starts a separate full reload.
            AppEventBus.events.collect { evt ->
                when (evt) {
                    is AppEvent.FriendApplicationAdded,
                    is AppEvent.FriendApplicationAccepted,
                    is AppEvent.GroupApplicationAdded,
                    is AppEvent.GroupApplicationAccepted -> {
                        loadNotifications()
                    }
                    else -> Unit
                }
            }
        }
    }
}
