/*
 * Routes each AppEvent collected from a flow to the shared ConversationListScreenModel, matching
 * on the event type and either calling model methods or writing its state fields directly.
 * Connection events update online status and the self-status subscription flag. Sync events reload
 * the list and end the first-screen loading state. Kick and token-expiry events either keep or
 * reset the model's state, depending on network availability. Event types with no branch fall to
 * the empty else and are ignored.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.coroutines.flow.FlowCollector

/** 领域事件分发 */
internal class EventCollector(private val model: ConversationListScreenModel) : FlowCollector<AppEvent> {

    /**
     * Called once for each event the collected flow emits; debug builds log the event's class name
     * first.
     */
    override suspend fun emit(value: AppEvent) {
        if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 收到事件 event=${value::class.simpleName}")
        // GroupInfoChanged reuses the group-settings handler with the group ID taken from its
        // info. Four friendship and blacklist events share one refresh of blocked user IDs.
        // TotalUnreadChanged and SyncStart are only logged.
        when (value) {
            is AppEvent.ConversationChanged -> model.handleConversationChanged(value.list)
            is AppEvent.NewConversation -> model.handleNewConversation(value.list)
            is AppEvent.ConversationDeleted -> model.handleConversationDeleted(value.conversationID)
            is AppEvent.ChatHistoryCleared -> model.handleChatHistoryCleared(value.conversationID)
            is AppEvent.GroupSettingsSynced -> model.handleGroupSettingsSynced(value.groupId)
            is AppEvent.GroupInfoChanged -> model.handleGroupSettingsSynced(value.info.groupID)
            is AppEvent.FriendProfileRefreshed -> model.handleFriendProfileRefreshed(value.userId)
            is AppEvent.FriendDeleted,
            is AppEvent.FriendAdded,
            is AppEvent.BlackAdded,
            is AppEvent.BlackDeleted -> model.refreshBlockedUserIdsAfterFriendshipChange()
            is AppEvent.TotalUnreadChanged -> {
                if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 收到 TotalUnreadChanged=${value.count}")
            }

            is AppEvent.SyncStart -> {
                if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 收到 SyncStart 事件，等待同步完成")
            }

            is AppEvent.Connected -> {
                // The timestamp stored next is the reference the KickedOffline branch measures its
                // staleness window against.
                if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 收到 Connected 事件，尝试加载本地会话")
                // 记录连接时间，标记在线并重新订阅自身在线状态
                model.lastConnectedAt = currentTimeMillis()
                model.setOnlineStatus(OnlineStatus.Online)
                model.selfStatusSubscribed = false
                model.subscribeSelfOnlineStatus()
                // 列表为空时加载本地会话
                if (model._conversations.value.isEmpty()) model.loadConversations()
                // 有未读时对账
                if (model._totalUnread.value > 0) model.scheduleConversationReconcile("connected")
            }

            is AppEvent.Connecting -> model.applyImStateToOnlineStatus("Connecting")

            is AppEvent.ConnectFailed -> {
                model.setOnlineStatus(OnlineStatus.Offline)
            }

            is AppEvent.KickedOffline -> {
                // 连接后极短时间内收到的 KickedOffline 视为过期事件忽略
                val sinceConnected = currentTimeMillis() - model.lastConnectedAt
                // A positive lastConnectedAt means a Connected event was seen. Example: connected
                // at 10000 ms and kicked at 12500 ms gives 2500, which is inside 0..3000, so the
                // event is ignored; a kick at 13001 ms falls through. A negative difference is
                // outside the range and also falls through.
                if (model.lastConnectedAt > 0L && sinceConnected in 0L..3000L) {
                    if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 收到 KickedOffline 但距 Connected 仅 ${sinceConnected}ms，视为 stale 忽略")
                } else if (NetworkMonitor.isAvailable.value == false) {
                    // 断网期间：仅标记离线并保留会话，等待网络恢复重连
                    if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 断网期间的 KickedOffline，仅标记离线并保留会话，等待网络恢复重连")
                    model.setOnlineStatus(OnlineStatus.Offline)
                    model.selfStatusSubscribed = false
                } else {
                    // Also reached when availability is null, because only an explicit false takes
                    // the branch above.
                    if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 收到 KickedOffline，清空会话列表")
                    model.setOnlineStatus(OnlineStatus.Offline)
                    model.selfStatusSubscribed = false
                    // Status is set to offline and the flag cleared before the reset, so the full
                    // wipe follows the offline mark.
                    model.resetAllState()
                }
            }

            is AppEvent.TokenExpired -> {
                // 断网期间：仅标记离线并保留会话，等待网络恢复重连
                if (NetworkMonitor.isAvailable.value == false) {
                    if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 断网期间的 TokenExpired，仅标记离线并保留会话，等待网络恢复重连")
                    model.setOnlineStatus(OnlineStatus.Offline)
                    model.selfStatusSubscribed = false
                } else {
                    // Unlike KickedOffline there is no grace window after connecting, so any
                    // TokenExpired resets state unless the network is known to be down.
                    if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 收到 TokenExpired，清空会话列表")
                    model.setOnlineStatus(OnlineStatus.Offline)
                    model.selfStatusSubscribed = false
                    model.resetAllState()
                }
            }

            is AppEvent.SyncFinish -> {
                if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 收到 SyncFinish 事件，强制重新加载会话")
                // 强制重新加载会话，确保显示最新 Unread
                model.forceReload()
                // isInitialLoading is cleared on both SyncFinish and SyncFailed, so the
                // first-screen loading ends whichever way the sync ends.
                model._isInitialLoading.value = false
                // 有未读时对账
                if (model._totalUnread.value > 0) {
                    model.scheduleConversationReconcile("sync_finish")
                }
            }

            is AppEvent.SyncFailed -> {
                if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 收到 SyncFailed 事件，保持当前列表")
                // 同步失败不清空列表，保留当前显示
                model._isInitialLoading.value = false
            }

            is AppEvent.ProfileUpdated -> {
                model.loadSelfProfile()
            }

            is AppEvent.AccountChanged -> {
                if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 收到 AccountChanged，清空会话并重拉")
                // State is cleared first; loading is then set back to true and the flag reset, so
                // the profile load and refresh at the end fill a cleared model for the new
                // account.
                model.resetAllState()
                // 重载当前账号的官方服务号
                OfficialServiceStore.load()
                // 恢复首屏 loading 态
                model._isInitialLoading.value = true
                model.selfStatusSubscribed = false
                model.applyImStateToOnlineStatus("账号切换")
                // 重拉新账号的自身资料
                model.loadSelfProfile()
                model.activeRefresh()
            }

            is AppEvent.SelfInfoUpdated -> {
                // 同步自身昵称/头像
                if (value.userInfo.nickname.isNotBlank()) model._selfUserName.value = value.userInfo.nickname
                // A blank nickname or face URL leaves the previous value in place rather than
                // overwriting it.
                if (value.userInfo.faceURL.isNotBlank()) model._selfFaceUrl.value = value.userInfo.faceURL
            }

            is AppEvent.UserStatusChanged -> {
                // 仅处理当前用户自身的在线状态
                val self = OpenIMService.currentUserID()
                // A blank current user ID matches nobody, so status events are dropped then. For
                // the user's own ID, status 1 maps to online and any other value to offline.
                if (self.isNotBlank() && value.statusInfo.userID == self) {
                    model.setOnlineStatus(
                        if (value.statusInfo.status == 1) OnlineStatus.Online else OnlineStatus.Offline,
                    )
                }
            }

            is AppEvent.NewMessage -> model.scheduleConversationFetchFromMessage(value.rawJson)
            is AppEvent.OfflineNewMessages -> model.scheduleConversationFetchFromOfflineMessages(value.rawJson)
            is AppEvent.AppForeground -> {
                // Each return to the foreground runs these four steps in order, ending with a
                // refresh of the formatted times.
                model.refreshNotificationBanner()
                // 回前台清理对端已注销的私聊会话
                model.purgeDeletedPeerConversations()
                // 回前台对账真实总未读并刷新时间戳
                model.syncRealTotalUnread()
                model.refreshFormattedTimes()
            }

            else -> {}
        }
    }
}
