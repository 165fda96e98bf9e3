package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.parseAtTextInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private const val SYSTEM_NOTIFICATION_USER_ID = "official1001"

/**
 * The SupervisorJob keeps one failed snapshot job from cancelling the others in this scope.
 */
internal val conversationSnapshotScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

internal fun OpenIMConversationInfo.shouldFilterConversation(): Boolean {
    // Rows whose latest message has content type 1701, and the fixed system-notification user, are
    // hidden from the list.
    return isConversationSettingsChange() || userID == SYSTEM_NOTIFICATION_USER_ID
}

private fun OpenIMConversationInfo.isConversationSettingsChange(): Boolean {
    val msg = OpenIMMessageParser.parseMessage(latestMsg) ?: return false
    return msg.contentType == 1701
}

fun OpenIMConversationInfo.toUI(): ConversationItemUI {
    val sendTimeMs = resolveLatestMsgSendTime()
    // groupAtType 为 0 时从 latestMsg 重新解析 @ 状态作为兜底。
    val effectiveAtType = if (groupAtType == 0) {
        computeGroupAtTypeFromLatestMsg(latestMsg)
    } else groupAtType
    // 当 latestMsg 为空但有未读或有消息时间时，
    // 尝试从缓存恢复消息预览
    val displayMsg = if (latestMsg.isBlank() && (unreadCount > 0 || sendTimeMs > 0L)) {
        val cached = ConversationListScreenModel.latestMsgFallbackCache[conversationID]
        if (cached != null) {
            ConversationListScreenModel.buildLastMessage(draftText, cached, effectiveAtType, conversationType)
        } else {
            ""
        }
    } else {
        ConversationListScreenModel.buildLastMessage(draftText, latestMsg, effectiveAtType, conversationType)
    }
    // The placeholder appears only when nothing could be rendered, there is no draft, and the row
    // still has unread messages or a time. A non-blank draft always suppresses it.
    val lastMsg = if (displayMsg.isEmpty() && draftText.isBlank() && (unreadCount > 0 || sendTimeMs > 0L)) "[新消息]" else displayMsg
    // VIP / 极靓号数据：优先从 latestMsg JSON 的 ex 字段提取，否则回退本地 SQLite
    // （resolvePeerIsVip / resolvePeerVipLevel / resolveOwnerIsVip / resolvePeerPrettyNumber / resolveOwnerPrettyNumber）。
    // 单聊仅当 latestMsg 由对端发送（sendID == userID）时才采用其 ex 中的数据。
    val msgEx = parseExFromLatestMsg(latestMsg)
    val msgSendID = parseSendIDFromLatestMsg(latestMsg)
    // Types 2 and 3 are both treated as groups. Every other type takes the one-to-one branches.
    val isGroup = conversationType == 2 || conversationType == 3
    val resolvedOwnerIsVip = if (isGroup) {
        // ex can only switch the flag on. A false or missing value in ex still falls back to the
        // local database, so a stale true in the database wins over ex.
        if (parseOwnerIsVipFromEx(msgEx)) {
            if (AppConfig.App.debug) {
                println("🟢 [ConvUI] 群 ${groupID} ownerIsVip 来自消息 ex")
            }
            true
        } else {
            resolveOwnerIsVip(groupID)
        }
    } else false
    val resolvedPeerIsVip = if (!isGroup && msgSendID.isNotEmpty() && msgSendID == userID) {
        if (parseIsVipFromEx(msgEx)) {
            if (AppConfig.App.debug) {
                println("🟢 [ConvUI] 单聊 ${userID} isVip 来自消息 ex")
            }
            true
        } else {
            resolvePeerIsVip(userID)
        }
    } else if (!isGroup) {
        resolvePeerIsVip(userID)
    } else false
    val resolvedVipLevel = if (!isGroup && msgSendID.isNotEmpty() && msgSendID == userID) {
        val levelFromEx = parseVipLevelFromEx(msgEx)
        // A level of 0 or below from ex counts as absent and defers to the friend table.
        if (levelFromEx > 0) levelFromEx else resolvePeerVipLevel(userID)
    } else if (!isGroup) {
        resolvePeerVipLevel(userID)
    } else 0L
    // 单聊：对端的 isPrettyNumber；群聊传 false，靠 groupPrettyNumber 标签显示。
    val resolvedPeerPrettyNumber = if (!isGroup && msgSendID.isNotEmpty() && msgSendID == userID) {
        if (parsePrettyNumberFromEx(msgEx)) {
            if (AppConfig.App.debug) {
                println("🟢 [ConvUI] 单聊 ${userID} isPrettyNumber 来自消息 ex")
            }
            true
        } else {
            resolvePeerPrettyNumber(userID)
        }
    } else if (!isGroup) {
        resolvePeerPrettyNumber(userID)
    } else {
        false
    }
    // 群聊极靓号：优先取消息 ex 的 groupPrettyNumber，否则回退本地群表。
    val resolvedGroupPrettyNumber = if (isGroup) {
        // The group flag uses groupPrettyNumber from ex, not isPrettyNumber. One-to-one rows
        // always get false here.
        if (parseGroupPrettyNumberFromEx(msgEx)) {
            if (AppConfig.App.debug) {
                println("🟢 [ConvUI] 群 ${groupID} groupPrettyNumber 来自消息 ex")
            }
            true
        } else {
            resolveOwnerPrettyNumber(groupID)
        }
    } else false
    return ConversationItemUI(
        conversationId = conversationID,
        conversationType = conversationType,
        userId = userID,
        groupId = groupID,
        nickname = showName,
        faceUrl = faceURL,
        unreadCount = unreadCount,
        isPinned = isPinned,
        recvMsgOpt = recvMsgOpt,
        timeStr = ConversationListScreenModel.formatConversationTime(sendTimeMs),
        lastMsg = lastMsg,
        latestMsgSendTime = sendTimeMs,
        draftText = draftText,
        groupAtType = effectiveAtType,
        ownerIsVip = resolvedOwnerIsVip,
        peerIsVip = resolvedPeerIsVip,
        vipLevel = resolvedVipLevel,
        peerIsPrettyNumber = resolvedPeerPrettyNumber,
        groupPrettyNumber = resolvedGroupPrettyNumber,
    )
}

/**
 * 解析最新消息时间（毫秒）：依次尝试 latestMsgSendTime、latestMsg（或缓存）中的
 * sendTime / createTime，最后回退到草稿时间。
 */
private fun OpenIMConversationInfo.resolveLatestMsgSendTime(): Long {
    val rawSendTime = ConversationListScreenModel.normalizeTimestampMs(latestMsgSendTime)
    if (rawSendTime > 0L) return rawSendTime

    val json = latestMsg.ifBlank {
        ConversationListScreenModel.latestMsgFallbackCache[conversationID] ?: ""
    }
    if (json.isNotBlank()) {
        val messageInfo = OpenIMMessageParser.parseMessage(json)
        val fromMessage = messageInfo?.sendTime?.takeIf { it > 0L } ?: messageInfo?.createTime?.takeIf { it > 0L }
        if (fromMessage != null) {
            return ConversationListScreenModel.normalizeTimestampMs(fromMessage)
        }

        // When the parser yields nothing usable, a plain regex still pulls digits from the raw
        // text. The first "sendTime" match wins, and "createTime" is tried only if no sendTime
        // digits are found. A zero match falls through to the draft time.
        val sendTimeFromJson = Regex(""""sendTime"\s*:\s*(\d+)""")
            .find(json)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: Regex(""""createTime"\s*:\s*(\d+)""")
            .find(json)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
        if (sendTimeFromJson != null && sendTimeFromJson > 0L) {
            return ConversationListScreenModel.normalizeTimestampMs(sendTimeFromJson)
        }
    }

    // This is the last resort and may be 0 when there is no draft, which leaves the time label for
    // 0.
    return ConversationListScreenModel.normalizeTimestampMs(draftTextTime)
}

/**
 * 从 OpenIM 消息 JSON 中解析扩展字段。
 * @param latestMsg OpenIM SDK 返回的消息 JSON 字符串
 * @return ex 字段的原始 JSON 字符串，解析失败返回空字符串
 */
private fun parseExFromLatestMsg(latestMsg: String): String {
    if (latestMsg.isBlank()) return ""
    return try {
        val root = Json.parseToJsonElement(latestMsg).jsonObject
        // ex must be a JSON string holding JSON text. An object or array here makes jsonPrimitive
        // throw, and the catch turns that into "".
        root["ex"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) {
        ""
    }
}

/**
 * 从 OpenIM 消息 JSON 中解析 sendID 字段。
 * @param latestMsg OpenIM SDK 返回的消息 JSON 字符串
 * @return sendID，解析失败返回空字符串
 */
private fun parseSendIDFromLatestMsg(latestMsg: String): String {
    if (latestMsg.isBlank()) return ""
    return try {
        val root = Json.parseToJsonElement(latestMsg).jsonObject
        root["sendID"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) {
        ""
    }
}

/** 从 ex 字符串中解析群主是否 VIP */
private fun parseOwnerIsVipFromEx(exString: String): Boolean {
    if (exString.isBlank()) return false
    return try {
        val root = Json.parseToJsonElement(exString).jsonObject
        // booleanOrNull reads the primitive's content strictly, so a quoted "true" also counts.
        // "1", "TRUE" or a missing key give false.
        root["ownerIsVip"]?.jsonPrimitive?.booleanOrNull == true
    } catch (_: Exception) {
        false
    }
}

/** 从 ex 字符串中解析发送者是否 VIP */
private fun parseIsVipFromEx(exString: String): Boolean {
    if (exString.isBlank()) return false
    return try {
        val root = Json.parseToJsonElement(exString).jsonObject
        root["isVip"]?.jsonPrimitive?.booleanOrNull == true
    } catch (_: Exception) {
        false
    }
}

/** 从 ex 字符串中解析发送者 VIP 等级 */
private fun parseVipLevelFromEx(exString: String): Long {
    if (exString.isBlank()) return 0L
    return try {
        val root = Json.parseToJsonElement(exString).jsonObject
        // A non-integer or out-of-range value yields 0L.
        root["vipLevel"]?.jsonPrimitive?.longOrNull ?: 0L
    } catch (_: Exception) {
        0L
    }
}

/**
 * 从缓存的 latestMsg JSON 中用正则提取路由字段，构建最小化的 OpenIMMessageInfo；
 * 缺少 sessionType 时返回 null。
 */
internal fun extractConversationRouting(
    rawJson: String,
): com.telravo.app.openim.OpenIMMessageInfo? {
    if (rawJson.isBlank()) return null
    // sessionType is the only required field. Every other field defaults to an empty string or 0L,
    // so callers must accept partial routing.
    val sessionType = Regex("\"sessionType\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toIntOrNull()
        ?: return null
    val sendID = Regex("\"sendID\"\\s*:\\s*\"([^\"]*)\"").find(rawJson)?.groupValues?.get(1).orEmpty()
    val recvID = Regex("\"recvID\"\\s*:\\s*\"([^\"]*)\"").find(rawJson)?.groupValues?.get(1).orEmpty()
    val groupID = Regex("\"groupID\"\\s*:\\s*\"([^\"]*)\"").find(rawJson)?.groupValues?.get(1).orEmpty()
    val clientMsgID = Regex("\"clientMsgID\"\\s*:\\s*\"([^\"]*)\"").find(rawJson)?.groupValues?.get(1).orEmpty()
    val sendTime = Regex("\"sendTime\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    val createTime = Regex("\"createTime\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    val senderNickname = Regex("\"senderNickname\"\\s*:\\s*\"([^\"]*)\"").find(rawJson)?.groupValues?.get(1).orEmpty()
    val senderFaceUrl = Regex("\"senderFaceUrl\"\\s*:\\s*\"([^\"]*)\"").find(rawJson)?.groupValues?.get(1).orEmpty()
    return com.telravo.app.openim.OpenIMMessageInfo(
        clientMsgID = clientMsgID,
        createTime = createTime,
        sendTime = sendTime,
        sessionType = sessionType,
        sendID = sendID,
        recvID = recvID,
        senderNickname = senderNickname,
        senderFaceUrl = senderFaceUrl,
        groupID = groupID,
    )
}

/**
 * 由消息的路由信息构造一个合成的 OpenIMConversationInfo。
 */
internal fun OpenIMMessageInfo.toSyntheticConversation(
    conversationID: String,
    sourceID: String,
    me: String,
    rawLatestMsg: String,
): OpenIMConversationInfo {
    val isGroup = sessionType == 2 || sessionType == 3
    val showName = if (isGroup)
        senderNickname.ifBlank { groupID.ifBlank { sourceID } }
    else if (sendID == me) recvID.ifBlank { sourceID }
    else senderNickname.ifBlank { sendID.ifBlank { sourceID } }
    // createTime is used when sendTime is 0 or negative, and it may itself be 0.
    val latestSendTime = sendTime.takeIf { it > 0L } ?: createTime
    return OpenIMConversationInfo(
        conversationID = conversationID,
        conversationType = if (isGroup) 2 else 1,
        userID = if (isGroup) "" else sourceID,
        groupID = if (isGroup) sourceID else "",
        showName = showName,
        faceURL = senderFaceUrl,
        unreadCount = if (sendID != me) 1L else 0L,
        groupAtType = computeGroupAtType(),
        latestMsgSendTime = latestSendTime,
        latestMsg = rawLatestMsg,
    )
}

/**
 * 从 latestMsg JSON 中重新解析 @ 类型：0 无，1 @我，2 @所有人，3 两者皆有。
 */
private fun computeGroupAtTypeFromLatestMsg(latestMsg: String): Int {
    if (latestMsg.isBlank()) return 0
    val parsed = OpenIMMessageParser.parseMessage(latestMsg) ?: return 0
    // Only content type 106 carries atTextElem, so any other type is treated as no mention.
    if (parsed.contentType != 106) return 0
    val atInfo = parseAtTextInfo(parsed.atTextElem) ?: return 0
    val myID = OpenIMService.currentUserID()
    // Without a current user ID this returns 0 even for an @all. computeGroupAtType still reports
    // @all in that case.
    if (myID.isBlank()) return 0
    val atMe = atInfo.atUserList.any { it == myID }
    // "AtAllTag" in atUserList marks an @all mention.
    val atAll = atInfo.atUserList.any { it == "AtAllTag" }
    return when {
        atAll && atMe -> 3
        atAll -> 2
        atMe -> 1
        else -> 0
    }
}

private fun OpenIMMessageInfo.computeGroupAtType(): Int {
    val atInfo = parseAtTextInfo(atTextElem) ?: return 0
    val myID = OpenIMService.currentUserID()
    val atMe = myID.isNotBlank() && atInfo.atUserList.any { it == myID }
    val atAll = atInfo.atUserList.any { it == "AtAllTag" }
    return when {
        atAll && atMe -> 3
        atAll -> 2
        atMe -> 1
        else -> 0
    }
}

/**
 * 从 groupID（可能带 sg_ 前缀）查找本地数据库，返回群主是否 VIP。
 */
fun resolveOwnerIsVip(rawGroupID: String): Boolean {
    // "sg_" is stripped first. An ID that is only "sg_" or empty returns false without touching
    // the database.
    val strippedGID = rawGroupID.removePrefix("sg_")
    if (strippedGID.isEmpty()) return false
    val serverUserId = AccountManager.currentServerUserId
    if (serverUserId.isEmpty()) return false
    val db = ChatDatabaseManager.getInstance()
    // The group may be stored under its plain ID or its OpenIM ID, with or without "sg_". The
    // three lookups are tried in that order, and each lookup's exception is swallowed as a miss.
    val group = runCatching { db.getGroupById(strippedGID, serverUserId) }.getOrNull()
        ?: runCatching { db.getGroupByOpenIMId(strippedGID, serverUserId) }.getOrNull()
        ?: runCatching { db.getGroupByOpenIMId("sg_" + strippedGID, serverUserId) }.getOrNull()
    return group?.ownerIsVip ?: false
}

/**
 * 对端用户是否已激活 VIP：好友表 isVip=true 且 vipExpired 非 true。
 * 聊天列表 toUI 兜底用。
 */
fun resolvePeerIsVip(userId: String): Boolean {
    if (userId.isBlank()) return false
    val serverUserId = AccountManager.currentServerUserId
    if (serverUserId.isEmpty()) return false
    return runCatching {
        ChatDatabaseManager.getInstance().getFriendById(userId, serverUserId)
            ?.let { it.isVip && !it.vipExpired } ?: false
    }.getOrDefault(false)
}

fun resolvePeerVipLevel(userId: String): Long {
    if (userId.isBlank()) return 0L
    val serverUserId = AccountManager.currentServerUserId
    if (serverUserId.isEmpty()) return 0L
    return runCatching {
        ChatDatabaseManager.getInstance().getFriendById(userId, serverUserId)?.vipLevel ?: 0L
    }.getOrDefault(0L)
}

/**
 * 对端用户是否持有极靓号：好友表 isPrettyNumber=true。
 * 聊天列表 toUI 兜底用。
 */
fun resolvePeerPrettyNumber(userId: String): Boolean {
    if (userId.isBlank()) return false
    val serverUserId = AccountManager.currentServerUserId
    if (serverUserId.isEmpty()) return false
    return runCatching {
        ChatDatabaseManager.getInstance().getFriendById(userId, serverUserId)?.isPrettyNumber ?: false
    }.getOrDefault(false)
}

/**
 * 群是否持有极靓号：按本地群表的 isPrettyNumber 判断。
 */
fun resolveOwnerPrettyNumber(rawGroupID: String): Boolean {
    val strippedGID = rawGroupID.removePrefix("sg_")
    if (strippedGID.isEmpty()) return false
    val serverUserId = AccountManager.currentServerUserId
    if (serverUserId.isEmpty()) return false
    val db = ChatDatabaseManager.getInstance()
    val group = runCatching { db.getGroupById(strippedGID, serverUserId) }.getOrNull()
        ?: runCatching { db.getGroupByOpenIMId(strippedGID, serverUserId) }.getOrNull()
        ?: runCatching { db.getGroupByOpenIMId("sg_" + strippedGID, serverUserId) }.getOrNull()
    return group?.isPrettyNumber ?: false
}

/** 从 ex 字符串解析 isPrettyNumber（单聊对端用户标签）。 */
private fun parsePrettyNumberFromEx(exString: String): Boolean {
    if (exString.isBlank()) return false
    return try {
        val root = Json.parseToJsonElement(exString).jsonObject
        root["isPrettyNumber"]?.jsonPrimitive?.booleanOrNull == true
    } catch (_: Exception) {
        false
    }
}

/**
 * 从 ex 字符串解析 groupPrettyNumber（群聊极靓号标签）。
 */
private fun parseGroupPrettyNumberFromEx(exString: String): Boolean {
    if (exString.isBlank()) return false
    return try {
        val root = Json.parseToJsonElement(exString).jsonObject
        root["groupPrettyNumber"]?.jsonPrimitive?.booleanOrNull == true
    } catch (_: Exception) {
        false
    }
}
