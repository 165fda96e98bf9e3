/*
 * Wraps the callback-based paged conversation query in a suspending call: the manager is asked for
 * one page, and GetConversationListSplitCallback resumes the coroutine with a packet.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.openim.OpenIMConversationManager
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun fetchConversationListSplit(
    offset: Long,
    count: Long,
    model: ConversationListScreenModel,
): ConversationListScreenModel.ConversationPacket {
    return suspendCancellableCoroutine { cont ->
        OpenIMConversationManager.getConversationListSplit(
            offset = offset,
            count = count,
            callback = GetConversationListSplitCallback(cont, model),
        )
    }
}
