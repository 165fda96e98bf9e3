/*
 * Loads one page of up to 100 chat history messages and merges it into the screen model's message
 * list. If historyEpoch changed while the fetch ran, the result is dropped. On the initial load
 * only, it then runs the first-screen steps: gift replay, the anti-fraud tip, red packet and
 * transfer status refresh, and mute status. Errors are only logged, and the finally block always
 * clears the loading flag.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.core.util.diagLog
import com.telravo.app.features.redpacket.RedPacketPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 加载历史 body（suspendGetHistory + merge + finally）。 */
internal suspend fun ChatScreenModel.loadHistoryBody(
    initial: Boolean,
    diagHistoryStart: Long,
    startClientMsgID: String,
    epoch: Int,
) {
        try {
            diagLog("ChatPerf", "[history] coroutine start initial=$initial dt=${currentTimeMillis() - diagHistoryStart}ms")
            // Suspends until the history call returns, starting from startClientMsgID.
            val result = suspendGetHistory(startClientMsgID, 100)
            diagLog("ChatPerf", "[history] sdk return initial=$initial dt=${currentTimeMillis() - diagHistoryStart}ms answered=${result.answered} size=${result.list.size}")
            // 加载期间 epoch 变化（聊天记录被清空）则丢弃本次结果
            if (epoch != historyEpoch) {
                if (AppConfig.App.debug) println("🟢 [ChatSM] loadHistory 期间聊天记录被清空，丢弃本次结果")
                // This return is inside try, so the finally block still resets the loading flags
                // for a discarded result.
                return
            }
            val allMessages = result.list
            val isEnd = result.isEnd
            val answered = result.answered
            // 红包消息：contentType 205，或 contentType 110 且自定义数据为红包 payload
            val hbCount = allMessages.count {
                it.contentType == 205 ||
                    (it.contentType == 110 && RedPacketPayload.isRedPacketPayload(it.customElem?.data))
            }
            if (AppConfig.App.debug) println("🟢 [ChatSM] loadHistory initial=$initial 返回 ${allMessages.size} 条, isEnd=$isEnd, answered=$answered, 红包消息=$hbCount 条")
            // Runs the dump on Dispatchers.Default, so the caller's dispatcher does not do this
            // work.
            withContext(Dispatchers.Default) { dumpHistoryMessages(allMessages) }
            if (allMessages.isEmpty()) {
                // For an empty page, initial history counts as loaded only when the call reports
                // answered as true.
                if (initial && answered) hasLoadedInitialHistory = true
            } else {
                if (initial) hasLoadedInitialHistory = true
                val filtered = mergeHistoryIntoMessages(allMessages)
                diagLog("ChatPerf", "[history] merged initial=$initial dt=${currentTimeMillis() - diagHistoryStart}ms msgs=${_messages.value.size}")
                if (initial) {
                    if (AppConfig.App.debug) println("🟢 [ChatSM] ▶▶▶ initial 首屏处理开始, filtered=${filtered.size}条")
                    // 仅 initial=true 时回放离线礼物横幅；翻页加载历史（initial=false）直接跳过。
                    replayOfflineGiftsIfNeeded(allMessages)
                    // 聊天防诈提示
                    insertAntiFraudTipIfNeeded()
                    // 红包 / 转账：initial 历史加载后批量查询状态。
                    refreshRedPacketBatchStatus(filtered)
                    // The status refreshes use the filtered list from the merge, while gift replay
                    // gets the raw list.
                    refreshTransferBatchStatus(filtered)
                    // initial 时根据历史消息应用禁言状态。
                    applyMuteStatusFromHistory(filtered)
                }
            }
            // Reached only when the epoch matched and no exception was thrown, so an error leaves
            // the previous hasMore value in place.
            _hasMoreHistory.value = !isEnd
            cacheHistoryForNextEntry()
        } catch (e: Exception) { if (AppConfig.App.debug) println("🟡 [ChatSM] 加载历史失败: ${e.message}") }
        finally {
            // finally 仅保证列表加载态清零；设 isHistoryLoaded 只在 initial=true。
            _isLoading.value = false
            // Set for the initial load even when the fetch failed or its result was discarded.
            if (initial) _isHistoryLoaded.value = true
            diagLog("ChatPerf", "[history] finally initial=$initial dt=${currentTimeMillis() - diagHistoryStart}ms")
        }
}
