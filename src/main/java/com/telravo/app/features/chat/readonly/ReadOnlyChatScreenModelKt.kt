/*
 * Maps an OpenIM message to the chat screen's MessageItemUI. Sender flags come from comparing
 * sendID with the current user. Each attachment payload is decoded only when contentType matches,
 * and all other payloads are left null. Four helpers read profile fields from the message's ex
 * JSON string, and each falls back to a default on blank input, malformed JSON, a non-object root
 * or a missing key. They are applied to other users' messages only.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.features.chat.MessageContentType
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.MessagePictureInfo
import com.telravo.app.features.chat.MessageVideoInfo
import com.telravo.app.features.chat.MessageVoiceInfo
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.location.LocationPayload
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.features.notification.BusinessNotificationPayload
import com.telravo.app.features.notification.SystemBroadcastPayload
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.parseAtTextInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// ────────────────────────────────────────────
//  消息转 UI:按 contentType 解析各类附加内容
// ────────────────────────────────────────────

internal fun OpenIMMessageInfo.toUI(selfID: String, isGroup: Boolean): MessageItemUI {
    // This match decides isSelf and also whether ex is read at all for this message.
    val isSelf = sendID == selfID
    val text = OpenIMMessageParser.extractText(this)
    // 只对 peer 消息解析气泡,自己的气泡永远默认。
    val bubbleId = if (isSelf) "" else parseBubbleIdFromEx(exJson)
    // 业务扩展字段:仅对 peer 消息读取 isVip / vipLevel / isPrettyNumber。
    val isVip = if (isSelf) false else parseIsVipFromEx(exJson)
    // Own messages get fixed defaults without parsing ex. For a peer whose ex is {"vipLevel":3},
    // this yields 3.
    val vipLevel = if (isSelf) 0L else parseVipLevelFromEx(exJson)
    val isPrettyNumber = if (isSelf) false else parseIsPrettyNumberFromEx(exJson)
    // Each payload field below is decoded only for its own contentType. For example, contentType
    // 103 fills voiceInfo from soundElem, while pictureInfo, videoInfo and the others stay null.
    return MessageItemUI(
        clientMsgID = clientMsgID,
        serverMsgID = serverMsgID,
        contentType = contentType,
        isSelf = isSelf,
        senderNickname = senderNickname,
        senderFaceUrl = senderFaceUrl,
        senderUserID = sendID,
        senderBubbleId = bubbleId,
        senderIsVip = isVip,
        senderVipLevel = vipLevel,
        senderIsPrettyNumber = isPrettyNumber,
        sendTime = sendTime,
        status = status,
        isRead = isRead,
        isGroup = isGroup,
        text = text,
        // 102 图片
        pictureInfo = if (contentType == 102) {
            MessagePictureInfo.fromJsonElement(pictureElem)
        } else null,
        // 103 语音
        voiceInfo = if (contentType == 103) {
            MessageVoiceInfo.fromJsonElement(soundElem)
        } else null,
        // 104 视频
        videoInfo = if (contentType == 104) {
            MessageVideoInfo.fromJsonElement(videoElem)
        } else null,
        // 202 引用
        quoteInfo = if (contentType == 202) {
            QuoteMessagePayload.decode(customElem?.data)
        } else null,
        // 109 位置
        locationInfo = if (contentType == MessageContentType.LOCATION) {
            // locationElem is tried first. The plain content string is parsed only when that
            // yields null.
            LocationPayload.fromJsonElement(locationElem)
                ?: LocationPayload.fromContentString(content)
        } else null,
        // 207 名片
        contactCardInfo = if (contentType == 207) {
            ContactCardPayload.decode(customElem?.data)
        } else null,
        // 2001 业务通知
        businessNotificationInfo = if (contentType == 2001) {
            // The notification decoder receives the sender ID and send time as well as the detail
            // JSON.
            BusinessNotificationPayload.decode(
                notificationElem?.detail,
                sendID,
                sendTime
            )
        } else null,
        // 1000 / 1002 系统广播
        systemBroadcastInfo = if (contentType == 1002 || contentType == 1000) {
            SystemBroadcastPayload.decode(content)
        } else null,
        // @人(本地解析):群聊 atTextElem.atUserList 里有谁,谁就是"被 @ 的用户"。
        atUserList = parseAtTextInfo(atTextElem)?.atUserList.orEmpty(),
        atUserNicknames = OpenIMMessageParser.extractAtNicknames(atTextElem),
        isAtSelf = parseAtTextInfo(atTextElem)?.isAtSelf == true
    )
}

/**
 * 从 `ex` 字段的 JSON 字符串中解析 `bubbleId` 字段;格式不合规或字段缺失时返回空串。
 */
private fun parseBubbleIdFromEx(json: String): String {
    // Blank input returns early without parsing. {"bubbleId":"b7"} gives b7, while {} or invalid
    // JSON gives an empty string. An object-valued bubbleId makes jsonPrimitive throw, and the
    // catch also turns that into an empty string.
    if (json.isBlank()) return ""
    return try {
        Json.parseToJsonElement(json).jsonObject["bubbleId"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) {
        ""
    }
}

/**
 * 从 `ex` 字段 JSON 中读 `isVip`,缺失/异常返回 false。
 */
private fun parseIsVipFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        // booleanOrNull is null for anything but true/false text, so values such as 1 or "yes"
        // read as false. A top-level array makes jsonObject throw, which is caught and also gives
        // false.
        Json.parseToJsonElement(ex).jsonObject["isVip"]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) {
        false
    }
}

/** 从 `ex` JSON 中读 `vipLevel` 等级(默认 0)。 */
private fun parseVipLevelFromEx(ex: String): Long {
    if (ex.isBlank()) return 0L
    return try {
        // longOrNull is null for non-integer text, so 2.5 or "gold" read as level 0, while 5 reads
        // as 5.
        Json.parseToJsonElement(ex).jsonObject["vipLevel"]?.jsonPrimitive?.longOrNull ?: 0L
    } catch (_: Exception) {
        0L
    }
}

/** 从 `ex` JSON 中读 `isPrettyNumber` 靓号标记(默认 false)。 */
private fun parseIsPrettyNumberFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        // Uses the same fallbacks as isVip: a missing key, a non-boolean value, or blank or
        // malformed ex all give false.
        Json.parseToJsonElement(ex).jsonObject["isPrettyNumber"]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) {
        false
    }
}
