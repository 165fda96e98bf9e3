/*
 * Clears the preview fields of every conversation whose ID equals targetCid, then re-sorts the
 * whole list with pinned items first and newest latestMsgSendTime next.
 */
package com.telravo.app.features.home.conversation

import kotlinx.coroutines.flow.update

/**
 * 对会话列表 StateFlow 做一次更新：
 * targetCid 命中的会话清空预览内容、发送者名称和预览时间；
 * 其他会话保持原状。更新后按置顶优先、最新消息时间倒序重新排序。
 */
internal class ConversationSnapshotUpdater(
    private val model: ConversationListScreenModel,
) {

    suspend operator fun invoke(targetCid: String) {
        model._conversations.update { list ->
            list.map { conv ->
                if (conv.conversationID == targetCid) {
                    // Only preview fields change here, while the sort keys isPinned and
                    // latestMsgSendTime stay as they were, so clearing alone doesn't move this
                    // entry.
                    conv.copy(
                        previewContent = "",
                        senderName = "",
                        previewTime = 0L
                    )
                } else conv
            }.sortedWith(compareByDescending<ConversationItemUI> { it.isPinned }
                .thenByDescending { it.latestMsgSendTime })
        }
    }
}
