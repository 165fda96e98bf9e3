/*
 * Runs the older-page, newer-page and anchor loads as child coroutines of the receiver scope, then
 * returns all three results in that fixed order.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.openim.OpenIMMessageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 并发加载锚点前后的消息上下文和锚点本体。 */
internal suspend fun CoroutineScope.loadInitialContext(
    model: ReadOnlyChatScreenModel,
): Triple<Pair<List<OpenIMMessageInfo>, Boolean>, Pair<List<OpenIMMessageInfo>, Boolean>, OpenIMMessageInfo?> {
    val olderDeferred = async { loadOlderMessages(model) }
    val newerDeferred = async { loadNewerMessages(model) }
    val anchorDeferred = async { loadAnchorMessage(model) }
    // Awaiting in this order only fixes each result's slot; await rethrows if that load failed.
    return Triple(olderDeferred.await(), newerDeferred.await(), anchorDeferred.await())
}
