package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.nsfw.NsfwCheckRequest
import com.telravo.app.core.nsfw.NsfwGate
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.ImageSizeReader
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update
import com.telravo.app.api.FriendApi
import com.telravo.app.api.MineApi
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.airole.share.AiRoleSharePayload
import com.telravo.app.features.bubblecircle.CirclePostSharePayload
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.emoji.EmojiMessagePayload
import com.telravo.app.features.chat.location.LocationPayload
import com.telravo.app.features.chat.productshare.ProductSharePayload
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.features.chat.shoporder.ShopOrderSharePayload
import com.telravo.app.features.drama.DramaSharePayload
import com.telravo.app.features.gift.GiftMessagePayload
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.notification.BusinessNotificationPayload
import com.telravo.app.features.notification.GiftNotificationCardPayload
import com.telravo.app.features.notification.SystemBroadcastPayload
import com.telravo.app.features.redpacket.RedPacketClaimNotifyPayload
import com.telravo.app.features.redpacket.RedPacketPayload
import com.telravo.app.features.reward.RewardPayload
import com.telravo.app.features.transfer.TransferPayload
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.parseAtTextInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 发送本地图片:可选 NSFW 预检 → 创建图片消息 → 乐观 UI → 发送后替换为服务端消息,失败时标记发送失败。
 *
 * @param localPath 本地图片路径
 * @param alreadyNsfwChecked true 表示调用方已确保本图过过 NsfwGate,本函数跳过预检;否则走 NSFW 预检
 */
internal suspend fun ChatScreenModel.sendImageFromLocalPath(
    localPath: String,
    alreadyNsfwChecked: Boolean,
) {
    try {
        if (!alreadyNsfwChecked) {
            // 预读字节供 NSFW 审查门拦截
            val imageBytes = FileStorage.readBytes(localPath)
            // Null and zero-length reads are both treated as unreadable. Return before any message
            // is created.
            if (imageBytes == null || imageBytes.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 检测读取图片字节失败 path=$localPath")
                AppToast.show("图片处理失败，请重试")
                return
            }
            val nsfw = NsfwGate.check(NsfwCheckRequest.image(imageBytes))
            if (!nsfw.passed) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 图片拦截(拍照路径) path=$localPath: ${nsfw.reason}")
                AppToast.show(nsfw.reason)
                return
            }
        }

        val clientMsgID = OpenIMMessageManager.createImageMessageFromFullPath(localPath)
        // An empty ID means no message exists, so return before anything is added to the list. No
        // toast is shown here.
        if (clientMsgID.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] createImageMessageFromFullPath 返回空 clientMsgID path=$localPath")
            return
        }
        if (AppConfig.App.debug) println("🟢 [ChatSM] createImageMessage ok, clientMsgID=$clientMsgID path=$localPath")

        val senderExt = buildSenderExtension(isGroupConversation, peerGroupID)
        // The extension is attached to the created message before it is sent.
        OpenIMMessageManager.setMessageEx(clientMsgID, senderExt)

        // 乐观 UI:先用本地文件路径显示图片
        val sz = ImageSizeReader.read(localPath)
        if (AppConfig.App.debug) println("🔵 [ChatSM] 本地图片尺寸 ${sz.width}x${sz.height} path=$localPath")
        val localPic = MessagePictureInfo(
            sourcePath = localPath,
            width = sz.width,
            height = sz.height,
        )
        val optimistic = MessageItemUI(
            clientMsgID = clientMsgID,
            text = "",
            type = 102,
            isOutgoing = true,
            previewText = "[图片]",
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            createTime = System_currentTimeMillis(),
            sendingState = 1,
            isRead = false,
            isGroupChat = isGroupConversation,
            pictureInfo = localPic,
        )
        // Appended before sending so the image shows at once from the local file. Later steps find
        // it by clientMsgID.
        _messages.update { it + optimistic }

        val sentMsg = suspendSendMessage(
            clientMsgID = clientMsgID,
            scene = MessageSendScene.IMAGE,
            sourcePath = localPath,
            onProgress = { p -> updateUploadProgress(clientMsgID, p) },
        )
        if (sentMsg != null) {
            if (AppConfig.App.debug) println("🟢 [ChatSM] sendImage 成功 serverMsgID=${sentMsg.serverMsgID}")
            val serverUI = sentMsg.toUI(currentUserID, isGroupChat = isGroupConversation)
            // 合并本地尺寸兜底
            val mergedUI = serverUI.copy(
                pictureInfo = serverUI.pictureInfo?.let { sp ->
                    sp.copy(
                        sourcePath = localPath,
                        width = sp.width.takeIf { it > 0 } ?: sz.width,
                        height = sp.height.takeIf { it > 0 } ?: sz.height,
                    )
                } ?: localPic,
            )
            // The merged item keeps the local path for display. Server width/height win only when
            // positive: server 0x0 with local 1080x720 gives 1080x720. If the server item has no
            // pictureInfo, localPic is used as is.
            replaceMessage(clientMsgID, mergedUI)
        } else {
            // On failure the optimistic item stays in the list and only its sendingState changes.
            _messages.update { list ->
                list.map { msg ->
                    if (msg.clientMsgID == clientMsgID) msg.copy(
                        sendingState = 3,
                    ) else msg
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions are only logged, with no toast.
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendImage 异常: ${e.message}")
    }
}

/**
 * Correct a server-side display name: "在线客户" is shown as "在线客服".
 */
internal fun correctServerDisplayName(name: String): String {
    // Only an exact match is replaced. Names that merely contain the text pass through unchanged.
    return when (name) {
        "在线客户" -> "在线客服"
        else -> name
    }
}

/**
 * Resolve remark names for chat group members.
 * Fetches this user's friend list to map user IDs to their non-blank remarks.
 */
internal suspend fun resolveMemberRemarks(
    members: List<OpenIMGroupMembersInfo>
): Map<String, String> {
    // Remarks are keyed by userId, and blank remarks are skipped. If the fetch or loop throws,
    // whatever was collected so far is returned, which is an empty map when the fetch itself
    // fails.
    val result = mutableMapOf<String, String>()
    try {
        val friendList = FriendApi.getFriendList()
        for (friend in friendList) {
            if (friend.remark.isNotBlank()) {
                result[friend.userId] = friend.remark
            }
        }
    } catch (_: Exception) { }
    return result
}

/**
 * Determine whether a message should be kept in the chat history display.
 *
 * Rules:
 * - 208 red packet claim notification: only keep if the current user is the sender
 * - 211, 1101, 1701: discard entirely
 * - All other message types: keep normally
 */
fun shouldKeepInChatHistory(msg: OpenIMMessageInfo, currentUserID: String): Boolean {
    return when (msg.contentType) {
        208 -> {
            // A payload that fails to decode gives null, which never equals currentUserID, so such
            // 208 messages are dropped.
            val payload = RedPacketClaimNotifyPayload.decode(msg.customElem?.data)
            payload?.senderUserID == currentUserID
        }
        211 -> false
        1101 -> false
        1701 -> false
        else -> true
    }
}

/**
 * Convert an [OpenIMMessageInfo] into a [MessageItemUI] for display in the chat UI.
 *
 * @param selfID  current user ID (used to determine isSelf and parse sender from ex for others)
 * @param isGroup whether this belongs to a group conversation
 */
fun OpenIMMessageInfo.toUI(selfID: String, isGroup: Boolean = false): MessageItemUI {
    val isSelf = sendID == selfID
    // Own messages count as read when either isRead is set or a positive hasReadTime exists.
    // Messages from others rely on isRead alone.
    val effectiveIsRead = when {
        isSelf -> isRead || hasReadTime > 0
        else -> isRead
    }
    return MessageItemUI(
        clientMsgId = clientMsgID,
        serverMsgId = serverMsgID,
        seq = seq,
        contentType = contentType,
        isSelf = isSelf,
        content = OpenIMMessageParser.extractText(this, selfID),
        senderNickname = senderNickname,
        senderFaceUrl = senderFaceUrl,
        sendID = sendID,
        displayBubbleId = if (isSelf) "" else parseBubbleIdFromEx(ex),
        displayIsVip = if (isSelf) MineApi.cachedLocalUser?.isVip ?: false else parseIsVipFromEx(ex),
        displayVipLevel = if (isSelf) MineApi.cachedLocalUser?.vipLevel ?: 0L else parseVipLevelFromEx(ex),
        displayIsPrettyNumber = if (isSelf) MineApi.cachedLocalUser?.isPrettyNumber ?: false else parseIsPrettyNumberFromEx(ex),
        sendTime = sendTime,
        // Status 0 is shown as 2
        status = if (status == 0) 2 else status,
        isRead = effectiveIsRead,
        isGroup = isGroup,
        giftPayload = if (contentType == 201) GiftMessagePayload.decode(customElem?.data) else null,
        giftNotificationCardPayload = if (contentType == 204) GiftNotificationCardPayload.decode(customElem?.data) else null,
        businessNotificationPayload = if (contentType == 2001) {
            // Business notifications read notificationElem detail and also take the message's
            // sendID and sendTime.
            BusinessNotificationPayload.decode(
                notificationJson = notificationElem?.detail,
                sendID = sendID,
                sendTime = sendTime
            )
        } else {
            null
        },
        pictureInfo = if (contentType == 102) MessagePictureInfo.fromJsonElement(pictureElem) else null,
        voiceInfo = if (contentType == 103) MessageVoiceInfo.fromJsonElement(soundElem) else null,
        videoInfo = if (contentType == 104) MessageVideoInfo.fromJsonElement(videoElem) else null,
        quoteMessagePayload = if (contentType == 202) QuoteMessagePayload.decode(customElem?.data) else null,
        mergedTitle = if (contentType == 203) parseMergeTitle(mergeElem) else "",
        mergedRecords = if (contentType == 203) parseMergeRecordItems(mergeElem) else emptyList(),
        redPacketPayload = if (contentType == 205) RedPacketPayload.decode(customElem?.data) else null,
        systemBroadcastPayload = when (contentType) {
            // Types 1000 and 1002 decode from the message content, not from customElem data.
            1000,
            1002 -> SystemBroadcastPayload.decode(content)
            else -> null
        },
        transferPayload = if (contentType == 206) TransferPayload.decode(customElem?.data) else null,
        locationPayload = if (contentType == 109) {
            // When locationElem is absent or yields null, the location is parsed from the message
            // content string instead.
            LocationPayload.fromJsonElement(locationElem) ?: LocationPayload.fromContentString(content)
        } else {
            null
        },
        contactCardPayload = if (contentType == 207) ContactCardPayload.decode(customElem?.data) else null,
        circleSharePayload = if (contentType == 212) CirclePostSharePayload.decode(customElem?.data) else null,
        productSharePayload = if (contentType == 213) ProductSharePayload.decode(customElem?.data) else null,
        aiRoleSharePayload = if (contentType == 214) AiRoleSharePayload.decode(customElem?.data) else null,
        shopOrderSharePayload = if (contentType == 215) ShopOrderSharePayload.decode(customElem?.data) else null,
        groupBuySharePayload216 = if (contentType == 216) GroupBuySharePayload.decode(customElem?.data) else null,
        groupBuySharePayload217 = if (contentType == 217) GroupBuySharePayload.decode(customElem?.data) else null,
        groupBuySharePayload218 = if (contentType == 218) GroupBuySharePayload.decode(customElem?.data) else null,
        dramaSharePayload = if (contentType == 219) DramaSharePayload.decode(customElem?.data) else null,
        rewardPayload = if (contentType == 209) RewardPayload.decode(customElem?.data) else null,
        // ── @消息 ──
        atTextUserList = parseAtTextInfo(atTextElem)?.atUserList ?: emptyList(),
        atUserNicknames = OpenIMMessageParser.extractAtNicknames(atTextElem),
        isAtSelf = parseAtTextInfo(atTextElem)?.isAtSelf ?: false,
        emojiUrl = if (contentType == 115) {
            // The faceElem URL is used first. Only a blank result falls back to the
            // EmojiMessagePayload in customElem data.
            parseFaceUrl(faceElem).ifBlank { parseEmojiUrlFromCustomData(customElem?.data) }
        } else {
            ""
        }
    )
}

/** Extract url from faceElem {"data":"url"}. */
private fun parseFaceUrl(faceElem: JsonElement?): String {
    if (faceElem == null) return ""
    return try {
        // A faceElem that is not an object, or whose data is not a primitive, yields "".
        faceElem.jsonObject["data"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/**
 * Fallback: parse emojiUrl from customElem EmojiMessagePayload JSON.
 */
private fun parseEmojiUrlFromCustomData(data: String?): String {
    if (data.isNullOrBlank()) return ""
    return try {
        val payload = EmojiMessagePayload.decode(data)
        payload?.emojiUrl ?: ""
    } catch (_: Exception) { "" }
}

/**
 * Extract the title string from a mergeElem JsonElement ({"title":"...","multiMessage":[...], "abstractList":[...]}).
 */
private fun parseMergeTitle(mergeElem: JsonElement?): String {
    if (mergeElem == null) return ""
    return try {
        // A mergeElem that is not an object, or a non-primitive title, yields "".
        mergeElem.jsonObject["title"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/**
 * Parse merged-record sub-messages from mergeElem.
 *
 * Supports two server formats:
 *   1. multiMessage: [{OpenIMMessageInfo fields}, ...]   ← tried first
 *   2. abstractList: ["summary text", ...]                ← fallback, emits text-only records
 */
private fun parseMergeRecordItems(mergeElem: JsonElement?): List<MergeRecordItem> {
    if (mergeElem == null) return emptyList()
    // This decoder ignores unknown keys, accepts lenient JSON, and with coerceInputValues replaces
    // a null or invalid value with the property default. Nested sub-messages that are missing
    // fields can still decode.
    val decoder = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // ── Format 1: multiMessage (full sub-messages) ──
    val multiItems: List<MergeRecordItem> = try {
        val arr = mergeElem.jsonObject["multiMessage"]
        if (arr == null) emptyList() else arr.jsonArray.mapNotNull { element ->
            runCatching {
                val msg = decoder.decodeFromJsonElement(OpenIMMessageInfo.serializer(), element)
                MergeRecordItem(
                    senderNickname = msg.senderNickname,
                    senderFaceUrl = msg.senderFaceUrl,
                    contentType = msg.contentType,
                    text = OpenIMMessageParser.extractText(msg),
                    imageUrl = extractNestedImageUrl(msg),
                    videoUrl = extractNestedVideoUrl(msg),
                    videoSnapshotUrl = extractNestedVideoSnapshotUrl(msg),
                )
            }.getOrNull()
        }
    } catch (_: Exception) { emptyList() }
    // A non-empty multiMessage result always wins. The abstractList fallback runs only when
    // multiMessage is missing, not an array, or every entry failed to decode.
    if (multiItems.isNotEmpty()) return multiItems

    // ── Format 2: abstractList (plain-text summaries) ──
    return try {
        // Each abstractList entry becomes a plain text record (contentType 101) with no sender. A
        // non-primitive entry throws inside runCatching and is skipped.
        val arr = mergeElem.jsonObject["abstractList"] ?: return emptyList()
        arr.jsonArray.mapNotNull { element ->
            runCatching {
                val text = element.jsonPrimitive.content
                MergeRecordItem(
                    senderNickname = "",
                    senderFaceUrl = "",
                    contentType = 101,
                    text = text,
                    imageUrl = "",
                    videoUrl = "",
                    videoSnapshotUrl = ""
                )
            }.getOrNull()
        }
    } catch (_: Exception) { emptyList() }
}

/** Try to extract a displayable image URL from a nested picture message. */
private fun extractNestedImageUrl(info: OpenIMMessageInfo): String {
    // Only picture messages (102) produce an image URL. Any other type returns "" even if a
    // pictureElem is present.
    if (info.contentType != 102) return ""
    val picElem = info.pictureElem ?: return ""
    return try {
        // Try sourcePicture.url first, then bigPicture, then snapshotPicture
        picElem.jsonObject["sourcePicture"]?.jsonObject?.get("url")?.jsonPrimitive?.content
            ?: picElem.jsonObject["bigPicture"]?.jsonObject?.get("url")?.jsonPrimitive?.content
            ?: picElem.jsonObject["snapshotPicture"]?.jsonObject?.get("url")?.jsonPrimitive?.content
            ?: ""
    } catch (_: Exception) { "" }
}

/** Try to extract a displayable video URL from a nested video message. */
private fun extractNestedVideoUrl(info: OpenIMMessageInfo): String {
    // Only video messages (104) produce a video URL. A non-object videoElem yields "".
    if (info.contentType != 104) return ""
    val videoElem = info.videoElem ?: return ""
    return try {
        videoElem.jsonObject["videoUrl"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/** Try to extract a video snapshot/thumbnail URL from a nested video message. */
private fun extractNestedVideoSnapshotUrl(info: OpenIMMessageInfo): String {
    if (info.contentType != 104) return ""
    val videoElem = info.videoElem ?: return ""
    return try {
        videoElem.jsonObject["snapshotUrl"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/**
 * Build the sender-side extension JSON string for outgoing messages.
 * Includes bubbleId (when set), isVip, vipLevel, isPrettyNumber.
 * For groups, also includes ownerIsVip and groupPrettyNumber from the local DB.
 *
 * @param isGroup  whether this is a group message
 * @param groupID  group ID (with or without the sg_ prefix) for resolving group-specific extension fields
 */
internal fun buildSenderExtension(isGroup: Boolean = false, groupID: String = ""): String {
    val bubbleId = MineApi.bubbleId
    val cachedLocalUser = MineApi.cachedLocalUser
    val isVip = cachedLocalUser?.isVip ?: false
    val vipLevel = cachedLocalUser?.vipLevel ?: 0L
    val isPrettyNumber = cachedLocalUser?.isPrettyNumber ?: false
    // Build JSON manually
    val parts = mutableListOf<String>()
    // bubbleId is omitted when empty, and receivers then parse it back as "". Example output for a
    // non-group send: {"isVip":true,"vipLevel":3,"isPrettyNumber":false}.
    if (bubbleId.isNotEmpty()) parts.add("\"bubbleId\":\"$bubbleId\"")
    parts.add("\"isVip\":$isVip")
    parts.add("\"vipLevel\":$vipLevel")
    parts.add("\"isPrettyNumber\":$isPrettyNumber")
    // For group messages, fetch ownerIsVip from local DB
    if (isGroup && groupID.isNotEmpty()) {
        val ownerIsVip = resolveGroupOwnerIsVip(groupID)
        parts.add("\"ownerIsVip\":$ownerIsVip")
        val groupPrettyNumber = resolveGroupPrettyNumber(groupID)
        parts.add("\"groupPrettyNumber\":$groupPrettyNumber")
    }
    return "{${parts.joinToString(",")}}"
}

/**
 * Look up a group's ownerIsVip from the local database.
 * The "sg_" prefix of groupID is optional.
 */
internal fun resolveGroupOwnerIsVip(rawGroupID: String): Boolean {
    // For "sg_123" the lookups below try getGroupById("123"), then getGroupByOpenIMId("123"), then
    // getGroupByOpenIMId("sg_123"). A lookup that throws counts as not found, and the next one is
    // tried.
    val groupId = rawGroupID.removePrefix("sg_")
    if (groupId.isEmpty()) return false
    val userId = AccountManager.getCurrentServerUserId()
    // With no logged-in server user the group is never queried and the result is false.
    if (userId.isEmpty()) return false
    val dbManager = ChatDatabaseManager.getInstance()
    // Try the plain group ID, then the OpenIM ID without and with the sg_ prefix.
    val group = runCatching { dbManager.getGroupById(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId("sg_$groupId", userId) }.getOrNull()
    return group?.ownerIsVip ?: false
}

/**
 * Look up a group's isPrettyNumber from the local database.
 * The "sg_" prefix of groupID is optional.
 */
internal fun resolveGroupPrettyNumber(rawGroupID: String): Boolean {
    val groupId = rawGroupID.removePrefix("sg_")
    if (groupId.isEmpty()) return false
    val userId = AccountManager.getCurrentServerUserId()
    // Same lookup order and failure handling as resolveGroupOwnerIsVip. With no logged-in server
    // user the result is false.
    if (userId.isEmpty()) return false
    val dbManager = ChatDatabaseManager.getInstance()
    val group = runCatching { dbManager.getGroupById(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId("sg_$groupId", userId) }.getOrNull()
    return group?.isPrettyNumber ?: false
}

/**
 * Get the current time in milliseconds since epoch.
 * Uses the shared [currentTimeMillis] utility.
 */
internal fun System_currentTimeMillis(): Long = currentTimeMillis()

// ── Extension field parsing helpers ──

/** Parse "bubbleId" from the extension JSON string. */
private fun parseBubbleIdFromEx(ex: String): String {
    // Blank or malformed ex, or JSON that is not an object, yields "". The helpers below follow
    // the same rule with their own defaults.
    if (ex.isBlank()) return ""
    return try {
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        obj["bubbleId"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/** Parse "isVip" from the extension JSON string. */
private fun parseIsVipFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        // A missing value or one that is not a boolean gives false.
        obj["isVip"]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) { false }
}

/** Parse "vipLevel" from the extension JSON string. */
private fun parseVipLevelFromEx(ex: String): Long {
    if (ex.isBlank()) return 0L
    return try {
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        // A missing value or one that is not a whole number gives 0.
        obj["vipLevel"]?.jsonPrimitive?.longOrNull ?: 0L
    } catch (_: Exception) { 0L }
}

/** Parse "isPrettyNumber" from the extension JSON string. */
private fun parseIsPrettyNumberFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        obj["isPrettyNumber"]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) { false }
}
