/*
 * Routes each app event from a collected flow to the matching handler on the chat screen model, so
 * the collector keeps no state and only reads the model's IDs and flags. Message, receipt, group
 * and profile events pass straight through. Friend changes recheck the peer relationship.
 * Connection, offline and sync events either load the first history page or schedule a catch-up
 * fetch. Events not listed are ignored.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ChatEventCollector(private val model: ChatScreenModel) : FlowCollector<AppEvent> {
    override suspend fun emit(event: AppEvent) {
        when (event) {
            is AppEvent.NewMessage              -> model.handleNewMessage(event.rawJson)
            is AppEvent.MessageRevoked          -> model.handleMessageRevoked(event.rawJson)
            is AppEvent.MessageDeleted          -> model.handleMessageDeleted(event.rawJson)
            is AppEvent.C2CReadReceipt          -> model.handleReadReceipt(event.rawJson, isGroup = false)
            is AppEvent.GroupReadReceipt        -> model.handleReadReceipt(event.rawJson, isGroup = true)
            is AppEvent.GroupSettingsSynced     -> model.handleGroupSettingsSynced(event.groupId)
            is AppEvent.GroupInfoChanged        -> model.handleGroupInfoChanged(event.info)
            is AppEvent.GroupMemberInfoChanged  -> model.handleGroupMemberInfoChanged(event.info)

            is AppEvent.FriendProfileRefreshed -> {
                model.handleFriendProfileRefreshed(event.userId)
            }

            // ── 好友关系变化：好友被删除或添加 ──────────────────────────────────────────
            is AppEvent.FriendDeleted, is AppEvent.FriendAdded -> {
                // 重新检查好友关系，更新底栏状态
                val peerId = model.peerUserID
                // The recheck runs only for one-to-one chats whose peer ID is non-empty and does
                // not start with "official". It is launched in the model's scope, so emit returns
                // without waiting for it.
                if (!model.isGroupConversation() && peerId.isNotEmpty() && !peerId.startsWith("official")) {
                    model.screenModelScope.launch { model.checkFriendAndBlockSend(peerId) }
                }
            }

            // ── 补偿消息拉取 ──────────────────────────────────────────
            // 场景一：重连成功
            is AppEvent.Connected -> {
                // On reconnect, a conversation whose first history page never loaded gets a full
                // refresh with paging re-enabled, and its unread state is captured before it is
                // marked read. Otherwise only the missed messages are caught up.
                if (model.conversationID.isNotEmpty() && !model.hasLoadedInitialHistory) {
                    // 尚未加载过初始历史：加载历史并标记已读
                    if (AppConfig.App.debug) println("🟢 [ChatSM] Connected 事件到达，hasLoadedInitialHistory=false，触发 loadHistory")
                    model._hasMoreHistory.value = true
                    model.loadHistory(refresh = true)
                    model.captureUnreadThenMarkRead()
                } else {
                    model.scheduleCatchUp("重连")
                }
            }
            // 群聊历史清理事件
            is AppEvent.ChatHistoryCleared -> {
                // conversationID 为空或与当前会话一致时处理
                if (event.conversationID.isEmpty() || event.conversationID == model.conversationID) {
                    // An empty conversationID in the event applies to whichever conversation is
                    // open.
                    model.handleHistoryCleared()
                }
            }
            // 场景二：离线消息
            is AppEvent.OfflineNewMessages -> model.scheduleCatchUp("离线消息")
            // 场景三：同步完成
            is AppEvent.SyncFinish         -> model.scheduleCatchUp("同步完成")

            // ── RTC 群通话状态变化 ──
            is AppEvent.RtcGroupCallActiveStateChanged -> model.handleGroupCallActiveState(event)
            else -> Unit
        }
    }
}
