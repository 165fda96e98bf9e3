package com.telravo.app.features.chat.search

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.MessagePictureInfo
import com.telravo.app.features.chat.MessageVideoInfo
import com.telravo.app.features.chat.MessageVoiceInfo
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.features.notification.SystemBroadcastPayload
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.parseAtTextInfo

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * OpenIMMessageInfo → MessageItemUI。picture/voice/video/atUserList 标准字段需要从对应
 * elem 字段（pictureElem / soundElem / videoElem / atTextElem）单独 parse。
 */
fun OpenIMMessageInfo.toUI(
    selfID: String,
    isGroup: Boolean,
): MessageItemUI {
    val isSelf = sendID == selfID
    val text = OpenIMMessageParser.extractText(this)
    // Own messages skip ex parsing entirely: friendID is "", vipStatus false, vipLevel 0 and
    // isPrettyNumber false.
    val friendID = if (isSelf) "" else parseBubbleIdFromEx(ex)
    val vipStatus = !isSelf && parseIsVipFromEx(ex)
    val vipLevel = if (isSelf) 0L else parseVipLevelFromEx(ex)
    val isPrettyNumber = if (isSelf) false else parseIsPrettyNumberFromEx(ex)
    val msgStatus = status
    val msgIsRead = isRead
    // Only content types 1002 and 1000 decode a system broadcast payload; every other type gets
    // null.
    val broadcastPayload =
        when (contentType) {
            1002,
            1000,
            -> SystemBroadcastPayload.decode(content)
            else -> null
        }
    // ★ picture / voice / video：从独立 elem 字段 + fromJsonElement parse
    val picInfo = if (contentType == 102) MessagePictureInfo.fromJsonElement(pictureElem) else null
    // Like the picture above, voice and video are parsed only for their own type, 103 and 104,
    // else null.
    val voiceInfo = if (contentType == 103) MessageVoiceInfo.fromJsonElement(soundElem) else null
    val videoInfo = if (contentType == 104) MessageVideoInfo.fromJsonElement(videoElem) else null
    // Types 202 and 207 both read customElem.data; contentType picks the decoder, and a missing
    // customElem passes null.
    val quotePayload =
        if (contentType == 202) {
            QuoteMessagePayload.decode(customElem?.data)
        } else {
            null
        }
    val contactCardPayload =
        if (contentType == 207) {
            ContactCardPayload.decode(customElem?.data)
        } else {
            null
        }
    // ★ @ 相关：从独立 atTextElem parse
    val atInfo =
        com.telravo.app.openim
            .parseAtTextInfo(atTextElem)
    // Without at-info there are no mentions: an empty list and isAtSelf false.
    val atUserList: List<String> = atInfo?.atUserList ?: emptyList()
    // Nicknames come straight from atTextElem, independent of whether atInfo parsed.
    val atNicknames: List<String> =
        com.telravo.app.openim.OpenIMMessageParser
            .extractAtNicknames(atTextElem)
    val isAtSelf: Boolean = atInfo?.isAtSelf ?: false

    return MessageItemUI(
        clientMsgID = clientMsgID,
        serverMsgID = serverMsgID,
        contentType = contentType,
        isSelf = isSelf,
        text = text,
        senderNickname = senderNickname,
        senderFaceUrl = senderFaceUrl,
        sendID = sendID,
        friendID = friendID,
        vipStatus = vipStatus,
        vipLevel = vipLevel,
        isPrettyNumber = isPrettyNumber,
        sendTime = sendTime,
        msgStatus = msgStatus,
        msgIsRead = msgIsRead,
        isSingleChat = isGroup,
        // 图片/语音/视频/引用
        pictureInfo = picInfo,
        voiceInfo = voiceInfo,
        videoInfo = videoInfo,
        quoteInfo = quotePayload,
        // ★ 系统广播 payload 注入
        openimSystemBroadcast = broadcastPayload,
        // ★ 名片 payload 注入
        openimContactCard = contactCardPayload,
        // ★ @ 字段注入
        atUserList = atUserList,
        currentMentionNicknames = atNicknames,
        isCurrentMentionSelf = isAtSelf,
    )
}

// ===== ex JSON 解析 helper（解析失败时返回默认值） =====

private fun parseBubbleIdFromEx(ex: String): String {
    // Blank ex returns "" without parsing; a parse error, a non-object root or a missing bubbleId
    // also gives "".
    if (ex.isBlank()) return ""
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["bubbleId"]
            ?.jsonPrimitive
            ?.content ?: ""
    } catch (e: Exception) {
        ""
    }
}

/**
 * A missing key or a non-boolean value such as 1 gives false, as do blank or unparsable ex.
 */
private fun parseIsVipFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["isVip"]
            ?.jsonPrimitive
            ?.booleanOrNull ?: false
    } catch (e: Exception) {
        false
    }
}

/**
 * A value with no Long form, e.g. 2.5, yields 0; so do blank ex and parse failures.
 */
private fun parseVipLevelFromEx(ex: String): Long {
    if (ex.isBlank()) return 0L
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["vipLevel"]
            ?.jsonPrimitive
            ?.longOrNull ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/**
 * Same fallbacks as isVip: anything but a readable boolean gives false.
 */
private fun parseIsPrettyNumberFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["isPrettyNumber"]
            ?.jsonPrimitive
            ?.booleanOrNull ?: false
    } catch (e: Exception) {
        false
    }
}
