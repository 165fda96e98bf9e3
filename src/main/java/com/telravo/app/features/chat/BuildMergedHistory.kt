/*
 * Splits history into ordinary messages, each mapped to a UI item, and call records merged by
 * mergeRtcHistoryToUi; returns the pair, ordinary first.
 */
package com.telravo.app.features.chat

import com.telravo.app.openim.OpenIMMessageInfo

internal fun ChatScreenModel.buildMergedHistory(filtered: List<OpenIMMessageInfo>): Pair<List<MessageItemUI>, List<MessageItemUI>> {
    val rtcMsgs = mutableListOf<OpenIMMessageInfo>()
    val normalMsgs = mutableListOf<OpenIMMessageInfo>()
    for (msg in filtered) {
        if (msg.contentType == 110) {
            val rawCustom = msg.customElem?.data ?: ""
            // A message of content type 110 counts as a call record only when its custom data
            // holds both quoted keys; otherwise it stays ordinary.
            if (rawCustom.contains("\"roomID\"") && rawCustom.contains("\"action\"")) {
                rtcMsgs.add(msg); continue
            }
        }
        normalMsgs.add(msg)
    }
    val normalUi = normalMsgs.map { it.toUI(currentUserID, isGroupConversation()) }
    val rtcRec = mergeRtcHistoryToUi(rtcMsgs)
    return Pair(normalUi, rtcRec)
}
