/*
 * Collects app events for one ReadOnlyChatScreenModel. Each event passes a chain of early returns
 * before refreshMuteStatus runs: the event must be GroupSettingsSynced, the chat must be a group,
 * and the synced group ID must match.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 同步事件收集器——只处理本群的 GroupSettingsSynced，并刷新禁言状态。 */
private class SyncEventCollector(
    private val model: ReadOnlyChatScreenModel,
) : FlowCollector<AppEvent> {

    override suspend fun emit(event: AppEvent) {
        when (event) {
            is AppEvent.GroupSettingsSynced -> {
                // A non-group chat returns before any group ID is resolved.
                if (!model.isGroup) return
                val targetGroupId = model.resolveGroupID(model.conversationID)
                // 去掉 "sg_" 前缀后再与当前会话的群 ID 比较。
                val syncedGroupId = event.groupId.removePrefix("sg_")
                // Example: event groupId "sg_123" becomes "123"; only a chat whose resolved group
                // ID is "123" continues.
                if (syncedGroupId != targetGroupId) return

                if (AppConfig.App.debug) println("🟢 [ReadOnlyChatSM] 收到 GroupSettingsSynced groupId=${event.groupId} → refreshMuteStatus")
                model.refreshMuteStatus()
            }
            else -> Unit // 忽略其他事件，只处理禁言同步
        }
    }
}
