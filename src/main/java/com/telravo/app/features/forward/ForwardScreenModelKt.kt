/*
 * Maps OpenIM conversation records and friend search hits into the list items the forward screen
 * shows. toUI fills a ConversationItemUI, formatting its time with formatConvTime and its preview
 * text with buildLastMessage; toContactUI picks a display name and section for a search result.
 */
package com.telravo.app.features.forward

import com.telravo.app.api.model.FriendSearchItem
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.resolveOwnerIsVip
import com.telravo.app.features.home.conversation.resolvePeerIsVip
import com.telravo.app.features.home.conversation.resolvePeerVipLevel
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMMessageParser

/** OpenIMConversationInfo → ConversationItemUI (forward independent parsing) */
internal fun OpenIMConversationInfo.toUI(): ConversationItemUI {
    val timeStr = formatConvTime(latestMsgSendTime)
    // A blank showName falls back to userID.
    return ConversationItemUI(
        conversationID = conversationID,
        conversationType = conversationType,
        userID = userID,
        groupID = groupID,
        showName = showName.ifBlank { userID },
        faceURL = faceURL,
        unreadCount = unreadCount.toInt(),
        isPinned = isPinned,
        recvMsgOpt = recvMsgOpt,
        formattedTime = timeStr,
        lastMessage = buildLastMessage(draftText, latestMsg),
        latestMsgSendTime = latestMsgSendTime,
        draftText = draftText,
        groupAtType = groupAtType,
        ownerIsVip = resolveOwnerIsVip(groupID),
        peerIsVip = resolvePeerIsVip(userID),
        peerVipLevel = resolvePeerVipLevel(userID),
    )
}

/**
 * Buckets the age relative to now using integer division: 90000 ms gives '1分钟前', 7200000 gives
 * '2小时前', 100000000 gives '昨天', and 300000000 gives '3天前'. A future timestamp has a negative diff
 * and shows '刚刚'; a timestamp of 0 or below shows nothing.
 */
private fun formatConvTime(timestamp: Long): String {
    if (timestamp <= 0L) return ""
    val now = currentTimeMillis()
    val diff = now - timestamp
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3_600_000L -> "${diff / 60_000}分钟前"
        diff < 86_400_000L -> "${diff / 3_600_000}小时前"
        diff < 172_800_000L -> "昨天"
        diff < 604_800_000L -> "${diff / 86_400_000}天前"
        else -> "更早"
    }
}

private fun buildLastMessage(draftText: String, latestMsg: String): String {
    // A non-blank draft wins over the latest message; otherwise the message string is parsed, and
    // extractTextFallback is used when parsing or extractText gives null.
    if (draftText.isNotBlank()) return "草稿: $draftText"
    if (latestMsg.isBlank()) return ""
    val msgInfo = OpenIMMessageParser.parseMessage(latestMsg)
    return msgInfo?.let { OpenIMMessageParser.extractText(it) }
        ?: OpenIMMessageParser.extractTextFallback(latestMsg)
}

/** FriendSearchItem → ContactItemUI (forward independent parsing) */
internal fun FriendSearchItem.toContactUI(): ContactItemUI = ContactItemUI(
    userID = userId,
    showName = nickname.ifBlank { userNo.ifBlank { userId } },
    faceURL = portrait,
    remark = "",
    section = computeSection(nickname.ifBlank { userNo.ifBlank { userId } }),
)
