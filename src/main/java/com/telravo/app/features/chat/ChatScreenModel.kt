/*
 * Holds the state of one chat screen and converts SDK messages into display items. ChatScreenModel
 * keeps the message list and the header, friend, group, mute and appeal state in
 * MutableStateFlows. Same-package extensions and helpers write these flows, and the screen reads
 * only the read-only views. A send creates the SDK message and attaches the JSON built by
 * buildSenderExtension. It then appends an optimistic item with status 1 and suspends in
 * suspendSendMessage, after which it either swaps in the server message converted by toUI or sets
 * status 3. History pages and live messages pass through shouldKeepInChatHistory and toUI, and
 * pages are merged by clientMsgID and sorted by sendTime. On dispose the last 100 items go to
 * PageDataCache, and init shows them on the next entry.
 */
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
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.TransferApi
import com.telravo.app.api.model.NotificationAccountInfo
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.notification.ChatScreenTracker
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.diagLog
import com.telravo.app.features.gift.GiftPlayedStore
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.gift.effect.GiftEffectPlayer
import com.telravo.app.features.prefetch.PageDataCache
import com.telravo.app.features.redpacket.RedPacketClaimStore
import com.telravo.app.openim.MessageSendContext
import com.telravo.app.openim.MessageSendInterceptor
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMGroupInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.json.JsonArray
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.api.model.FavoriteCreateRequest
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.features.transfer.TransferClaimNotifyPayload
import com.telravo.app.features.profile.settings.formatYuanAmount
import com.telravo.app.api.model.ShopOrder
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import com.telravo.app.api.FriendApi
import com.telravo.app.api.ProfileCache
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
    // Any exception in the steps below is swallowed and printed only in debug builds, so no toast
    // is shown for it.
    try {
        // A caller that has already run this image through NsfwGate passes true and skips reading
        // the bytes a second time.
        if (!alreadyNsfwChecked) {
            // 预读字节供 NSFW 审查门拦截
            val imageBytes = FileStorage.readBytes(localPath)
            // A missing or empty file shows a toast and returns before any SDK message or list
            // item is created.
            if (imageBytes == null || imageBytes.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 检测读取图片字节失败 path=$localPath")
                AppToast.show("图片处理失败，请重试")
                return
            }
            // When the gate blocks the image, its reason text is shown to the user as the toast.
            val nsfw = NsfwGate.check(NsfwCheckRequest.image(imageBytes))
            if (!nsfw.passed) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 图片拦截(拍照路径) path=$localPath: ${nsfw.reason}")
                AppToast.show(nsfw.reason)
                return
            }
        }

        // An empty clientMsgID means the SDK could not create the message, so the function returns
        // without a toast and the list is left unchanged.
        val clientMsgID = OpenIMMessageManager.createImageMessageFromFullPath(localPath)
        if (clientMsgID.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] createImageMessageFromFullPath 返回空 clientMsgID path=$localPath")
            return
        }
        if (AppConfig.App.debug) println("🟢 [ChatSM] createImageMessage ok, clientMsgID=$clientMsgID path=$localPath")

        // The sender extension is attached before sending, so receivers can read bubbleId and the
        // VIP and pretty-number flags in toUI.
        val senderExt = buildSenderExtension(isGroupConversation, peerGroupID)
        OpenIMMessageManager.setMessageEx(clientMsgID, senderExt)

        // 乐观 UI:先用本地文件路径显示图片
        val sz = ImageSizeReader.read(localPath)
        if (AppConfig.App.debug) println("🔵 [ChatSM] 本地图片尺寸 ${sz.width}x${sz.height} path=$localPath")
        val localPic = MessagePictureInfo(
            localPath = localPath,
            width = sz.width,
            height = sz.height,
        )
        // Status 1 marks the bubble as sending, the same value optimisticItem uses. contentType
        // 102 is the picture type that toUI also decodes pictureInfo for.
        val optimistic = MessageItemUI(
            clientMsgID = clientMsgID,
            text = "",
            contentType = 102,
            isSelf = true,
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            sendTime = System_currentTimeMillis(),
            status = 1,
            isRead = false,
            isGroup = isGroupConversation,
            pictureInfo = localPic,
        )
        // The optimistic item is appended at the end of the list, not sorted in, so it shows up as
        // the newest bubble.
        _messages.update { it + optimistic }

        // Upload progress from the SDK is written to the item with this clientMsgID through
        // updateUploadProgress while the suspend call waits.
        val sentMsg = suspendSendMessage(
            clientMsgID = clientMsgID,
            scene = MessageSendScene.IMAGE,
            onProgress = { p -> updateUploadProgress(clientMsgID, p) },
        )
        if (sentMsg != null) {
            if (AppConfig.App.debug) println("🟢 [ChatSM] sendImage 成功 serverMsgID=${sentMsg.serverMsgID}")
            // The server item replaces the optimistic one but keeps the local file path and local
            // sizes where the server gives none.
            val serverUI = sentMsg.toUI(currentUserID, isGroup = isGroupConversation)
            // 合并本地尺寸兜底
            val mergedUI = serverUI.copy(
                pictureInfo = serverUI.pictureInfo?.let { sp ->
                    sp.copy(
                        localPath = localPath,
                        width = sp.width.takeIf { it > 0 } ?: sz.width,
                        height = sp.height.takeIf { it > 0 } ?: sz.height,
                    )
                } ?: localPic,
            )
            // replaceMessage swaps the item in place by clientMsgID, so the bubble keeps its
            // position in the list.
            replaceMessage(clientMsgID, mergedUI)
        } else {
            // A null result, whether blocked by the interceptor or failed in the SDK, sets status
            // 3 like markOptimisticFailed does.
            _messages.update { list ->
                list.map { msg ->
                    if (msg.clientMsgID == clientMsgID) msg.copy(
                        status = 3,
                    ) else msg
                }
            }
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendImage 异常: ${e.message}")
    }
}

/**
 * Correct a server-side display name: "在线客户" is shown as "在线客服".
 */
internal fun correctServerDisplayName(name: String): String {
    // Only this one exact string is remapped. Every other value, including an empty name, is
    // returned unchanged.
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
    // The map has userId as key and remark as value, and it holds only friends whose remark is not
    // blank.
    val result = mutableMapOf<String, String>()
    // If fetching the friend list throws, the error is dropped and the map returned is empty.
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
    // A message is dropped from display when this returns false. Both history merges and live
    // messages ask this first.
    return when (msg.contentType) {
        // A 208 message whose payload fails to decode gives a null senderUserID, which never
        // equals currentUserID, so the message is dropped.
        208 -> {
            val payload = RedPacketClaimNotifyPayload.decode(msg.customElem?.data)
            payload?.senderUserID == currentUserID
        }
        // These three types are dropped for every user, whoever sent them.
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
    // Ownership is decided only by comparing sendID with the given selfID.
    val isSelf = sendID == selfID
    // An own message counts as read if the flag is set or hasReadTime is above 0. A peer's message
    // uses the isRead flag alone.
    val effectiveIsRead = when {
        isSelf -> isRead || hasReadTime > 0
        else -> isRead
    }
    // Each typed field is decoded only for its own contentType and is null or empty otherwise. For
    // example, a 205 message fills only redPacketInfo. Badge fields for own messages come from the
    // cached local user, and for others they come from the sender's ex JSON.
    return MessageItemUI(
        clientMsgID = clientMsgID,
        serverMsgID = serverMsgID,
        seq = seq,
        contentType = contentType,
        isSelf = isSelf,
        text = OpenIMMessageParser.extractText(this, selfID),
        senderNickname = senderNickname,
        senderFaceUrl = senderFaceUrl,
        senderUserID = sendID,
        senderBubbleId = if (isSelf) "" else parseBubbleIdFromEx(exJson),
        senderIsVip = if (isSelf) MineApi.getCachedLocalUser()?.isVip ?: false else parseIsVipFromEx(exJson),
        senderVipLevel = if (isSelf) MineApi.getCachedLocalUser()?.vipLevel ?: 0L else parseVipLevelFromEx(exJson),
        senderIsPrettyNumber = if (isSelf) MineApi.getCachedLocalUser()?.isPrettyNumber ?: false else parseIsPrettyNumberFromEx(exJson),
        sendTime = sendTime,
        // Status 0 is shown as 2
        status = if (status == 0) 2 else status,
        isRead = effectiveIsRead,
        isGroup = isGroup,
        giftInfo = if (contentType == 201) GiftMessagePayload.decode(customElem?.data) else null,
        giftNotificationInfo = if (contentType == 204) GiftNotificationCardPayload.decode(customElem?.data) else null,
        businessNotificationInfo = if (contentType == 2001) {
            // Business notifications are read from notificationElem, not customElem, and also
            // receive the sender and send time.
            BusinessNotificationPayload.decode(
                detail = notificationElem?.detail,
                senderUserID = sendID,
                messageSendTime = sendTime
            )
        } else {
            // Non-2001 messages get no business notification.
            null
        },
        pictureInfo = if (contentType == 102) MessagePictureInfo.fromJsonElement(pictureElem) else null,
        voiceInfo = if (contentType == 103) MessageVoiceInfo.fromJsonElement(soundElem) else null,
        videoInfo = if (contentType == 104) MessageVideoInfo.fromJsonElement(videoElem) else null,
        quoteInfo = if (contentType == 202) QuoteMessagePayload.decode(customElem?.data) else null,
        mergeRecordTitle = if (contentType == 203) parseMergeTitle(mergeElem) else "",
        mergeRecordItems = if (contentType == 203) parseMergeRecordItems(mergeElem) else emptyList(),
        redPacketInfo = if (contentType == 205) RedPacketPayload.decode(customElem?.data) else null,
        systemBroadcastInfo = when (contentType) {
            // Types 1000 and 1002 decode their broadcast from the plain content string instead of
            // customElem.
            1000,
            1002 -> SystemBroadcastPayload.decode(content)
            else -> null
        },
        transferInfo = if (contentType == 206) TransferPayload.decode(customElem?.data) else null,
        locationInfo = if (contentType == MessageContentType.LOCATION) {
            // The structured locationElem is tried first. When that gives null, the location is
            // parsed from the content string.
            LocationPayload.fromJsonElement(locationElem) ?: LocationPayload.fromContentString(content)
        } else {
            // Non-location messages carry no location.
            null
        },
        contactCardInfo = if (contentType == 207) ContactCardPayload.decode(customElem?.data) else null,
        circlePostShareInfo = if (contentType == 212) CirclePostSharePayload.decode(customElem?.data) else null,
        productShareInfo = if (contentType == 213) ProductSharePayload.decode(customElem?.data) else null,
        aiRoleShareInfo = if (contentType == 214) AiRoleSharePayload.decode(customElem?.data) else null,
        shopOrderShareInfo = if (contentType == 215) ShopOrderSharePayload.decode(customElem?.data) else null,
        groupBuyDealShareInfo = if (contentType == 216) GroupBuySharePayload.decode(customElem?.data) else null,
        groupBuyVoucherShareInfo = if (contentType == 217) GroupBuySharePayload.decode(customElem?.data) else null,
        groupBuyOrderShareInfo = if (contentType == 218) GroupBuySharePayload.decode(customElem?.data) else null,
        dramaShareInfo = if (contentType == 219) DramaSharePayload.decode(customElem?.data) else null,
        rewardInfo = if (contentType == 209) RewardPayload.decode(customElem?.data) else null,
        // ── @消息 ──
        atUserList = parseAtTextInfo(atTextElem)?.atUserList ?: emptyList(),
        atUserNicknames = OpenIMMessageParser.extractAtNicknames(atTextElem),
        isAtSelf = parseAtTextInfo(atTextElem)?.isAtSelf ?: false,
        emojiUrl = if (contentType == 115) {
            // The URL from faceElem is preferred. A blank result falls back to the emoji payload
            // in customElem.
            parseFaceUrl(faceElem).ifBlank { parseEmojiUrlFromCustomData(customElem?.data) }
        } else {
            ""
        }
    )
}

/** Extract url from faceElem {"data":"url"}. */
private fun parseFaceUrl(faceElem: JsonElement?): String {
    // A null element gives "", and so does a missing or non-primitive data field.
    if (faceElem == null) return ""
    // Any JSON shape error, for example faceElem not being an object, also gives "".
    return try {
        faceElem.jsonObject["data"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/**
 * Fallback: parse emojiUrl from customElem EmojiMessagePayload JSON.
 */
private fun parseEmojiUrlFromCustomData(data: String?): String {
    // Null or blank data gives "" without calling the decoder.
    if (data.isNullOrBlank()) return ""
    return try {
        // The URL is "" when the payload decodes to null or has no emojiUrl.
        val payload = EmojiMessagePayload.decode(data)
        payload?.emojiUrl ?: ""
    } catch (_: Exception) { "" }
}

/**
 * Extract the title string from a mergeElem JsonElement ({"title":"...","multiMessage":[...], "abstractList":[...]}).
 */
private fun parseMergeTitle(mergeElem: JsonElement?): String {
    // A missing or non-string title gives "".
    if (mergeElem == null) return ""
    return try {
        // Shape errors are caught and also give "".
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
    // A null element gives an empty list. The decoder below is lenient, ignores unknown keys and
    // coerces bad values to defaults, so partial sub-messages still decode.
    if (mergeElem == null) return emptyList()
    val decoder = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // ── Format 1: multiMessage (full sub-messages) ──
    val multiItems: List<MergeRecordItem> = try {
        // A missing multiMessage key gives an empty list, which lets the code fall through to
        // abstractList.
        val arr = mergeElem.jsonObject["multiMessage"]
        // Each element decodes on its own, and runCatching drops only the ones that fail. Text
        // goes through extractText without a selfID here.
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
    // The fallback runs only when format 1 gave nothing. For example, three undecodable elements
    // make the abstractList path run.
    if (multiItems.isNotEmpty()) return multiItems

    // ── Format 2: abstractList (plain-text summaries) ──
    return try {
        // With neither key present, the result is an empty list.
        val arr = mergeElem.jsonObject["abstractList"] ?: return emptyList()
        arr.jsonArray.mapNotNull { element ->
            runCatching {
                // An element that is not a primitive throws and is dropped. Each summary becomes a
                // 101 item with no sender and no media.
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
    // Only picture messages can yield an image URL.
    if (info.contentType != 102) return ""
    // A missing pictureElem gives "".
    val picElem = info.pictureElem ?: return ""
    // The first URL found is used, in this order: sourcePicture, then bigPicture, then
    // snapshotPicture. A shape error gives "".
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
    // Only video messages can yield a video URL.
    if (info.contentType != 104) return ""
    // A missing videoElem gives "".
    val videoElem = info.videoElem ?: return ""
    // The URL comes from videoUrl, and shape errors give "".
    return try {
        videoElem.jsonObject["videoUrl"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/** Try to extract a video snapshot/thumbnail URL from a nested video message. */
private fun extractNestedVideoSnapshotUrl(info: OpenIMMessageInfo): String {
    // The snapshot applies only to video messages.
    if (info.contentType != 104) return ""
    // A missing videoElem gives "".
    val videoElem = info.videoElem ?: return ""
    // The snapshot comes from snapshotUrl, and shape errors give "".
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
    // bubbleId is read from MineApi on each call, so a changed bubble applies to the next message
    // sent.
    val bubbleId = MineApi.bubbleId
    // Without a cached local user, the flags default to false and the level to 0.
    val cachedLocalUser = MineApi.getCachedLocalUser()
    val isVip = cachedLocalUser?.isVip ?: false
    val vipLevel = cachedLocalUser?.vipLevel ?: 0L
    val isPrettyNumber = cachedLocalUser?.isPrettyNumber ?: false
    // Build JSON manually
    val parts = mutableListOf<String>()
    // The bubbleId key is written only when it is non-empty. The other three keys are always
    // present.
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
    // For example, bubbleId b1, VIP level 3, not pretty and not a group gives
    // {"bubbleId":"b1","isVip":true,"vipLevel":3,"isPrettyNumber":false}.
    return "{${parts.joinToString(",")}}"
}

/**
 * Look up a group's ownerIsVip from the local database.
 * The "sg_" prefix of groupID is optional.
 */
internal fun resolveGroupOwnerIsVip(rawGroupID: String): Boolean {
    // An ID that is only "sg_" becomes empty and returns false.
    val groupId = rawGroupID.removePrefix("sg_")
    if (groupId.isEmpty()) return false
    // With no current user the lookup cannot be scoped, so it returns false.
    val userId = AccountManager.getCurrentServerUserId()
    if (userId.isEmpty()) return false
    // Each lookup sits in runCatching, so a throwing query is treated as not found and the next
    // form is tried.
    val dbManager = ChatDatabaseManager.getInstance()
    // Try the plain group ID, then the OpenIM ID without and with the sg_ prefix.
    val group = runCatching { dbManager.getGroupById(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId("sg_$groupId", userId) }.getOrNull()
    // If no group is found, the result is false.
    return group?.ownerIsVip ?: false
}

/**
 * Look up a group's isPrettyNumber from the local database.
 * The "sg_" prefix of groupID is optional.
 */
internal fun resolveGroupPrettyNumber(rawGroupID: String): Boolean {
    // The same three-step lookup as resolveGroupOwnerIsVip is used, but this reads isPrettyNumber.
    val groupId = rawGroupID.removePrefix("sg_")
    if (groupId.isEmpty()) return false
    // With no current user, the result is false.
    val userId = AccountManager.getCurrentServerUserId()
    if (userId.isEmpty()) return false
    val dbManager = ChatDatabaseManager.getInstance()
    // The order is the plain ID, then the OpenIM ID, then the OpenIM ID with sg_, and a throwing
    // lookup is skipped.
    val group = runCatching { dbManager.getGroupById(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId(groupId, userId) }.getOrNull()
        ?: runCatching { dbManager.getGroupByOpenIMId("sg_$groupId", userId) }.getOrNull()
    // If no group is found, the result is false.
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
    // Each parser here parses ex again on its own. Blank, invalid or non-object JSON gives the
    // default.
    if (ex.isBlank()) return ""
    return try {
        // The parse goes through the default Json instance, so it is strict JSON with no lenient
        // parsing.
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        obj["bubbleId"]?.jsonPrimitive?.content ?: ""
    } catch (_: Exception) { "" }
}

/** Parse "isVip" from the extension JSON string. */
private fun parseIsVipFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        // A missing key or a value that is not a boolean gives false.
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        obj["isVip"]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) { false }
}

/** Parse "vipLevel" from the extension JSON string. */
private fun parseVipLevelFromEx(ex: String): Long {
    if (ex.isBlank()) return 0L
    return try {
        // A nested object under the key throws when read as a primitive, and the catch turns that
        // into the default.
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        // longOrNull reads the primitive's content, so both 3 and "3" give 3, while text such as
        // "high" gives 0.
        obj["vipLevel"]?.jsonPrimitive?.longOrNull ?: 0L
    } catch (_: Exception) { 0L }
}

/** Parse "isPrettyNumber" from the extension JSON string. */
private fun parseIsPrettyNumberFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        // The rules match parseIsVipFromEx: a missing or non-boolean value gives false.
        val obj = kotlinx.serialization.json.Json.parseToJsonElement(ex).jsonObject
        obj["isPrettyNumber"]?.jsonPrimitive?.booleanOrNull ?: false
    } catch (_: Exception) { false }
}

/** 本地预览图 base64 的 data URI 前缀。 */
internal const val BASE64_DECODE_PREFIX = "data:image/jpeg;base64,"

/**
 * 聊天页 ScreenModel
 *
 * ## 职责
 * - 拉取 / 分页历史消息，接收实时消息、撤回、删除、已读回执
 * - 发送文本、引用、图片、视频、语音、位置、名片、红包、转账、礼物等（细节见各 ChatScreenModel*.kt 扩展）
 * - 会话头部信息（好友 / 群 / 系统号）、禁言、封禁申诉、好友关系等状态
 * - 草稿保存 / 恢复、多选操作
 *
 * 状态以 `_xxx` 暴露给同包的扩展与辅助类写入，页面读只读的 `xxx`。
 */
class ChatScreenModel(
    val conversationID: String,
    val peerUserID: String,
    val peerGroupID: String,
    val conversationType: Int,
    initialName: String = "",
    initialFaceURL: String = "",
    initialDraft: String = "",
    /** 商家客服会话的对端 userID（非客服会话为空） */
    val merchantServicePeerUserId: String = "",
) : ScreenModel {

    /** 历史拉取结果：消息、是否到顶、SDK 是否应答。 */
    data class HistoryFetchResult(
        val list: List<OpenIMMessageInfo>,
        val isEnd: Boolean,
        val answered: Boolean,
    )

    /**
     * The error range is read by code that handles send failures, and TIP_CONTENT_TYPE tags every
     * local tip inserted by insertLocalTip.
     */
    companion object {
        /** OpenIM 服务端错误码区间：发送失败后重新核对好友关系 */
        val OPENIM_SERVER_ERR_RANGE = 1000..1999
        /** 对方已把我拉黑 / 删除时的本地提示类型 */
        private const val TIP_CONTENT_TYPE = 1400
    }

    /** 会话类型 2、3 为群聊 */
    @get:JvmName("isGroupConversationValue")
    val isGroupConversation: Boolean = conversationType == 2 || conversationType == 3
    /**
     * The JvmName on the property getter stops it from clashing with this function of the same JVM
     * name.
     */
    fun isGroupConversation(): Boolean = isGroupConversation
    /**
     * chatType is fixed at construction from conversationType 2 or 3.
     */
    val chatType: ChatType = if (isGroupConversation) ChatType.GROUP else ChatType.PERSONAL

    /**
     * currentUserID is read from AccountManager on every access and is not cached in the model.
     */
    val currentUserID: String get() = AccountManager.getCurrentServerUserId()

    // ── 消息列表 ──
    internal val _messages = MutableStateFlow<List<MessageItemUI>>(emptyList())
    val messages: StateFlow<List<MessageItemUI>> = _messages.asStateFlow()
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * hasMoreHistory starts true so the first page can load. handleHistoryCleared sets it to
     * false.
     */
    internal val _hasMoreHistory = MutableStateFlow(true)
    val hasMoreHistory: StateFlow<Boolean> = _hasMoreHistory.asStateFlow()
    internal val _isHistoryLoaded = MutableStateFlow(false)
    val isHistoryLoaded: StateFlow<Boolean> = _isHistoryLoaded.asStateFlow()
    /** 是否已成功加载过首屏历史（重连时决定全量刷新还是补偿拉取） */
    var hasLoadedInitialHistory = false
    /** 聊天记录被清空时递增，加载中的旧结果据此丢弃 */
    var historyEpoch = 0
        /**
         * Only this class can bump the epoch, and handleHistoryCleared is the place it happens
         * here. loadHistory captures the value before each fetch.
         */
        private set

    // ── 输入 / 引用 ──
    internal val _inputText = MutableStateFlow(TextFieldValue(initialDraft.ifBlank { ChatDraftStore.get(conversationID) }))
    /**
     * The backing flow above starts from initialDraft. If that is blank, it starts from the draft
     * that saveDraft stored in ChatDraftStore.
     */
    val inputText: StateFlow<TextFieldValue> = _inputText.asStateFlow()
    internal val _quoteTarget = MutableStateFlow<MessageItemUI?>(null)
    /**
     * sendMessage reads and clears the quote target, and setQuote and clearQuote set it directly.
     */
    val quoteTarget: StateFlow<MessageItemUI?> = _quoteTarget.asStateFlow()

    // ── 多选 ──
    internal val _isMultiSelectMode = MutableStateFlow(false)
    /**
     * In multi-select mode, selectedMsgIDs holds clientMsgIDs, and selectedMessages resolves them
     * against the current list.
     */
    val isMultiSelectMode: StateFlow<Boolean> = _isMultiSelectMode.asStateFlow()
    internal val _selectedMsgIDs = MutableStateFlow<Set<String>>(emptySet())
    val selectedMsgIDs: StateFlow<Set<String>> = _selectedMsgIDs.asStateFlow()

    // ── 头部信息 ──
    internal val _displayName = MutableStateFlow(correctServerDisplayName(initialName))
    /**
     * The backing flow starts from initialName after correctServerDisplayName. Group and friend
     * events overwrite it later.
     */
    val displayName: StateFlow<String> = _displayName.asStateFlow()
    internal val _displayFaceURL = MutableStateFlow(initialFaceURL)
    val displayFaceURL: StateFlow<String> = _displayFaceURL.asStateFlow()
    internal val _peerSubtitle = MutableStateFlow("")
    val peerSubtitle: StateFlow<String> = _peerSubtitle.asStateFlow()
    /**
     * The nickname and face URL are filled from the cached local user in init, and optimistic
     * items copy them when they are built.
     */
    internal val _selfNickname = MutableStateFlow("")
    internal val _selfFaceUrl = MutableStateFlow("")
    val selfFaceUrl: StateFlow<String> = _selfFaceUrl.asStateFlow()
    internal val _peerProfileResolved = MutableStateFlow(false)
    /**
     * A peer ID starting with official marks a system account. That skips the anti-fraud tip and
     * the friend check.
     */
    internal val _isSystemAccount = MutableStateFlow(peerUserID.startsWith("official"))
    val isSystemAccount: StateFlow<Boolean> = _isSystemAccount.asStateFlow()
    internal val _allowReceiveMsg = MutableStateFlow(true)
    /**
     * allowReceiveMsg becomes false only through markPeerDeleted.
     */
    val allowReceiveMsg: StateFlow<Boolean> = _allowReceiveMsg.asStateFlow()
    internal val _isPeerVip = MutableStateFlow(false)
    val isPeerVip: StateFlow<Boolean> = _isPeerVip.asStateFlow()
    internal val _peerVipLevel = MutableStateFlow(0L)
    val peerVipLevel: StateFlow<Long> = _peerVipLevel.asStateFlow()
    internal val _isPeerPrettyNumber = MutableStateFlow(false)
    internal val _peerRiskLevel = MutableStateFlow("")
    internal val _notificationAccount = MutableStateFlow<NotificationAccountInfo?>(null)

    // ── 好友关系 ──
    internal val _isFriend = MutableStateFlow(true)
    /**
     * isFriend starts as true, so the peer is treated as a friend until checkFriendAndBlockSend
     * gets an answer.
     */
    val isFriend: StateFlow<Boolean> = _isFriend.asStateFlow()
    internal val _isPeerDeleted = MutableStateFlow(false)
    val isPeerDeleted: StateFlow<Boolean> = _isPeerDeleted.asStateFlow()
    internal val _friendVerifySent = MutableStateFlow(false)
    /**
     * sendFriendVerification sets this flag and refuses to start while it is true.
     */
    internal val _sendingFriendVerify = MutableStateFlow(false)

    // ── 群信息 ──
    internal val _isGroupOwnerVip = MutableStateFlow(false)
    val isGroupOwnerVip: StateFlow<Boolean> = _isGroupOwnerVip.asStateFlow()
    internal val _isGroupPrettyNumber = MutableStateFlow(false)
    internal val _isAdminOrOwner = MutableStateFlow(false)
    val isAdminOrOwner: StateFlow<Boolean> = _isAdminOrOwner.asStateFlow()
    /**
     * The value starts at Y.
     */
    internal val _canViewBusinessCard = MutableStateFlow("Y")
    internal val _groupOwnerID = MutableStateFlow("")
    val groupOwnerID: StateFlow<String> = _groupOwnerID.asStateFlow()
    /**
     * The roles map has userID as key and role text as value. It sits alongside the member list.
     */
    internal val _groupMemberRoles = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _groupMembers = MutableStateFlow<List<OpenIMGroupMembersInfo>>(emptyList())
    val groupMembers: StateFlow<List<OpenIMGroupMembersInfo>> = _groupMembers.asStateFlow()
    internal val _memberRemarkMap = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _isGroupValid = MutableStateFlow(true)
    val isGroupValid: StateFlow<Boolean> = _isGroupValid.asStateFlow()
    internal val _isKicked = MutableStateFlow(false)
    /**
     * isKicked is set by checkKickedStatus when the server reports that the user is no longer a
     * member.
     */
    val isKicked: StateFlow<Boolean> = _isKicked.asStateFlow()
    internal val _isGroupBanned = MutableStateFlow(false)
    val isGroupBanned: StateFlow<Boolean> = _isGroupBanned.asStateFlow()
    internal val _groupRiskLevel = MutableStateFlow("")
    val groupRiskLevel: StateFlow<String> = _groupRiskLevel.asStateFlow()
    internal val _announcement = MutableStateFlow("")
    val announcement: StateFlow<String> = _announcement.asStateFlow()
    internal val _isMuted = MutableStateFlow(false)
    /**
     * isMuted is written by applyGroupMute, refreshMuteStatusFromApi and refreshSelfMuteFromIM,
     * and sendMessage checks it before sending.
     */
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    internal val _muteReason = MutableStateFlow("")
    /**
     * The exact text 全员禁言中 also serves as the whole-group mute marker that refreshSelfMuteFromIM
     * checks.
     */
    val muteReason: StateFlow<String> = _muteReason.asStateFlow()
    internal val _groupCallActive = MutableStateFlow(false)
    val groupCallActive: StateFlow<Boolean> = _groupCallActive.asStateFlow()

    // ── 封禁申诉 ──
    internal val _appealStatus = MutableStateFlow("")
    val appealStatus: StateFlow<String> = _appealStatus.asStateFlow()
    internal val _appealRejectReason = MutableStateFlow("")
    val appealRejectReason: StateFlow<String> = _appealRejectReason.asStateFlow()
    internal val _appealLoading = MutableStateFlow(false)
    val appealLoading: StateFlow<Boolean> = _appealLoading.asStateFlow()

    /**
     * The job handle lets scheduleCatchUp cancel a pending catch-up before it starts a new one.
     */
    private var catchUpJob: Job? = null

    /**
     * Order matters here. The cached snapshot is shown before the event collector starts and
     * before the first history load.
     */
    init {
        // The self profile is filled in a coroutine from the cached local user.
        screenModelScope.launch {
            _selfNickname.value = MineApi.getCachedLocalUser()?.nickname.orEmpty()
            _selfFaceUrl.value = MineApi.getCachedLocalUser()?.portrait.orEmpty()
        }
        // Messages cached on the last dispose show right away. The refresh load below then merges
        // fresh pages into them.
        PageDataCache.peekHistory(historyCacheKey())?.let { cached ->
            _messages.value = cached.messages
            _hasMoreHistory.value = cached.hasMore
        }
        // App events are routed to this model through ChatEventCollector for as long as the screen
        // model scope lives.
        screenModelScope.launch { AppEventBus.events.collect(ChatEventCollector(this@ChatScreenModel)) }
        // With an empty conversationID, no history is loaded and the conversation is not marked
        // read.
        if (conversationID.isNotEmpty()) {
            loadHistory(refresh = true)
            captureUnreadThenMarkRead()
        }
        refreshGroupInfoIfNeeded()
        refreshFriendInfoIfNeeded()
        // The member list is loaded only for group conversations.
        if (isGroupConversation) loadGroupMembers()
    }

    /**
     * A non-empty merchant peer ID marks a merchant customer-service conversation.
     */
    fun isCustomerService(): Boolean = merchantServicePeerUserId.isNotEmpty()

    /**
     * The same key is used by peek, put and remove, so the snapshot belongs to this conversation
     * only.
     */
    internal fun historyCacheKey(): String = PageDataCache.conversationKey(isGroupConversation, conversationID)

    // ════════════════ 历史消息 ════════════════

    /** 拉取历史：refresh=true 从最新一页重拉，否则从当前最早一条往前翻页。 */
    fun loadHistory(refresh: Boolean = false) {
        // A page-back request is ignored while a load is running, but a refresh always goes ahead.
        if (_isLoading.value && !refresh) return
        _isLoading.value = true
        // Paging starts from the earliest real message and skips the anti-fraud tip. For example,
        // [anti_fraud_tip, A, B] starts at A. An empty start is treated as an initial load.
        val start = if (refresh) "" else _messages.value.firstOrNull { it.clientMsgID != "anti_fraud_tip" }?.clientMsgID.orEmpty()
        // The epoch is captured now, so the load body can tell whether history was cleared while
        // it ran.
        val epoch = historyEpoch
        val t0 = currentTimeMillis()
        screenModelScope.launch { loadHistoryBody(initial = start.isEmpty(), diagHistoryStart = t0, startClientMsgID = start, epoch = epoch) }
    }

    /**
     * The current time is passed along with the start ID and count to the result fetcher.
     */
    internal suspend fun suspendGetHistory(startClientMsgID: String, count: Int): HistoryFetchResult =
        suspendGetHistoryResult(startClientMsgID, currentTimeMillis(), count)

    internal fun dumpHistoryMessages(list: List<OpenIMMessageInfo>) {
        // In release builds this returns at once.
        if (!AppConfig.App.debug) return
        list.forEach { println("🔵 [ChatSM] history ${it.clientMsgID} type=${it.contentType} send=${it.sendID} t=${it.sendTime}") }
    }

    /** 把一页历史并入列表（按 clientMsgID 去重、按发送时间排序），返回本页保留下来的 UI 项。 */
    internal fun mergeHistoryIntoMessages(page: List<OpenIMMessageInfo>): List<MessageItemUI> {
        // Dropped types are removed before merging, so they never reach the list.
        val kept = page.filter { shouldKeepInChatHistory(it, currentUserID) }
        // The page is split into normal and call-record items, and both are merged together.
        val (normal, rtc) = buildMergedHistory(kept)
        val incoming = normal + rtc
        // Incoming items replace old ones with the same clientMsgID, and the result is re-sorted
        // by sendTime. For example, old [A@1, B@3] with incoming [B'@3, C@2] gives [A, C, B'].
        _messages.update { old ->
            val ids = incoming.mapTo(HashSet()) { it.clientMsgID }
            (old.filter { it.clientMsgID !in ids } + incoming).sortedBy { it.sendTime }
        }
        // The caller gets the items actually merged, which it uses for status refreshes.
        return incoming
    }

    /** 音视频通话记录（110 自定义消息）：同一房间只保留最后一条。 */
    internal fun mergeRtcHistoryToUi(rtcMsgs: List<OpenIMMessageInfo>): List<MessageItemUI> =
        rtcMsgs.groupBy { roomIdOf(it.customElem?.data) }
            .map { (_, msgs) -> msgs.maxBy { it.sendTime } }
            .map { it.toUI(currentUserID, isGroupConversation).copy(rtcCallData = it.customElem?.data.orEmpty()) }

    /**
     * This gives the grouping key for mergeRtcHistoryToUi, which keeps only the latest record per
     * room. Data without a roomID, or data that is not JSON, uses the raw string, so such records
     * group only when identical.
     */
    private fun roomIdOf(data: String?): String = runCatching {
        Json.parseToJsonElement(data.orEmpty()).jsonObject["roomID"]?.jsonPrimitive?.content
    }.getOrNull() ?: data.orEmpty()

    /** 首屏：未播放过的礼物消息补播动效。 */
    internal fun replayOfflineGiftsIfNeeded(all: List<OpenIMMessageInfo>) {
        // Only gifts from others whose clientMsgID is not yet in GiftPlayedStore are replayed.
        all.filter { it.contentType == 201 && it.sendID != currentUserID && !GiftPlayedStore.isPlayed(conversationID, it.clientMsgID) }
            .forEach { msg ->
                GiftPlayedStore.markPlayed(conversationID, msg.clientMsgID)
                // The gift is marked played before playing, so handleNewMessage for the same ID
                // will not play it again.
                playGiftEffectIfAny(GiftMessagePayload.decode(msg.customElem?.data))
            }
    }

    /** 播放礼物全屏动效（有动效字段时）。 */
    internal fun playGiftEffectIfAny(payload: GiftMessagePayload?) {
        // A null payload or blank animation plays nothing.
        val animation = payload?.giftAnimation.orEmpty()
        if (animation.isBlank()) return
        // A resource that is not downloaded falls back to the raw animation value.
        GiftEffectPlayer.play(GiftResourceManager.getGiftResource(animation) ?: animation)
    }

    /** 单聊首屏插入防诈提示（本地项，不落库）。 */
    internal fun insertAntiFraudTipIfNeeded() {
        // The tip is only for single chats with a regular, non-customer-service peer.
        if (isGroupConversation || _isSystemAccount.value || isCustomerService()) return
        // The fixed ID stops a second tip, for example after a refresh.
        if (_messages.value.any { it.clientMsgID == "anti_fraud_tip" }) return
        insertLocalTip("anti_fraud_tip", "请注意：涉及转账、汇款、充值等要求时请谨慎核实对方身份，谨防诈骗。", atStart = true)
    }

    private fun insertLocalTip(id: String, text: String, atStart: Boolean = false) {
        // A start tip takes the first item's time, or now when the list is empty. Sorted merges
        // then keep it among the oldest items.
        val tip = MessageItemUI(
            clientMsgID = id, serverMsgID = "", contentType = TIP_CONTENT_TYPE, isSelf = false, text = text,
            senderNickname = "", senderFaceUrl = "",
            sendTime = if (atStart) (_messages.value.firstOrNull()?.sendTime ?: currentTimeMillis()) else currentTimeMillis(),
            status = 2, isRead = true, isGroup = isGroupConversation,
        )
        // Start tips are prepended and other tips are appended. Neither is re-sorted here.
        _messages.update { list -> if (atStart) listOf(tip) + list else list + tip }
    }

    /** 红包消息批量查询状态，写入 UI 标记。 */
    internal fun refreshRedPacketBatchStatus(items: List<MessageItemUI>) {
        // Only positive redPacketIds count, and when none are present the list is left untouched.
        val ids = items.mapNotNull { it.redPacketInfo?.redPacketId }.filter { it > 0 }
        if (ids.isEmpty()) return
        // Each red-packet item is updated from its local RedPacketClaimStore record. Items with no
        // record keep their flags.
        _messages.update { list ->
            list.map { m ->
                val id = m.redPacketInfo?.redPacketId ?: return@map m
                val rec = RedPacketClaimStore.get(id, isGroupConversation) ?: return@map m
                m.copy(
                    redPacketClaimed = rec.status == RedPacketClaimStore.Status.CLAIMED,
                    redPacketExhausted = rec.status == RedPacketClaimStore.Status.EXHAUSTED,
                    redPacketExpired = rec.status == RedPacketClaimStore.Status.EXPIRED,
                    redPacketRefunded = rec.status == RedPacketClaimStore.Status.REFUNDED,
                    redPacketClaimAmount = rec.amount,
                )
            }
        }
    }

    /** 转账消息批量查询状态并更新卡片。 */
    internal fun refreshTransferBatchStatus(items: List<MessageItemUI>) {
        // Only positive transfer IDs are queried.
        val ids = items.mapNotNull { it.transferInfo?.transferId }.filter { it > 0 }
        if (ids.isEmpty()) return
        // The query runs in a coroutine, so the method returns before any status has changed.
        screenModelScope.launch {
            // A failed or null response leaves every transfer card as it was.
            val result = runCatching { TransferApi.batchStatus(ids, false) }.getOrNull() ?: return@launch
            _messages.update { list ->
                list.map { m ->
                    val tf = m.transferInfo ?: return@map m
                    // Transfers missing from the result keep their current status.
                    val status = result[tf.transferId] ?: return@map m
                    m.copy(transferInfo = tf.copy(status = status))
                }
            }
        }
    }

    /** 历史中有全员禁言 / 解除的通知时，据最后一条刷新禁言状态。 */
    internal fun applyMuteStatusFromHistory(items: List<MessageItemUI>) {
        // This only matters in group chats.
        if (!isGroupConversation) return
        // A single notice in the mute range triggers an API refresh, and the server answer decides
        // the state, not the message order.
        if (items.any { it.contentType in 1500..1599 }) refreshMuteStatusFromApi(peerGroupID)
    }

    internal fun cacheHistoryForNextEntry() {
        // The snapshot holds the last 100 items and the current hasMore flag.
        PageDataCache.putHistory(historyCacheKey(), PageDataCache.HistorySnapshot(_messages.value.takeLast(100), _hasMoreHistory.value))
    }

    /** 重连 / 离线消息 / 同步完成后补拉最新一页；短时间内多次触发只执行一次。 */
    fun scheduleCatchUp(reason: String) {
        // Each trigger cancels the pending job. Three triggers within 300 ms therefore run only
        // one fetch.
        catchUpJob?.cancel()
        catchUpJob = screenModelScope.launch {
            delay(300)
            if (AppConfig.App.debug) println("🟢 [ChatSM] 补偿拉取($reason)")
            // An empty start fetches the newest 50 messages, whatever is already shown.
            val result = suspendGetHistory("", 50)
            // Merging dedupes by clientMsgID, so messages already in the list are replaced, not
            // doubled.
            if (result.list.isNotEmpty()) mergeHistoryIntoMessages(result.list)
            // After catching up, the conversation is marked read.
            captureUnreadThenMarkRead()
        }
    }

    /** 进入会话时把会话标为已读。 */
    fun captureUnreadThenMarkRead() {
        // With no conversation ID there is nothing to mark.
        if (conversationID.isEmpty()) return
        // Success is ignored, and failures are printed only in debug builds.
        OpenIMConversationManager.markConversationMessageAsRead(conversationID, object : com.telravo.app.openim.OpenIMLoginCallback {
            override fun onSuccess(data: String?) {}
            override fun onError(code: Int, error: String) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] 标记已读失败 code=$code: $error")
            }
        })
    }

    // ════════════════ 实时事件 ════════════════

    private fun belongsHere(msg: OpenIMMessageInfo): Boolean =
        if (isGroupConversation) msg.groupID.isNotEmpty() && msg.groupID == peerGroupID
        else msg.groupID.isEmpty() &&
            ((msg.sendID == peerUserID && msg.recvID == currentUserID) || (msg.sendID == currentUserID && msg.recvID == peerUserID))

    fun handleNewMessage(rawJson: String) {
        // Unparseable JSON is ignored.
        val msg = OpenIMMessageParser.parseMessage(rawJson) ?: return
        // Group messages must match peerGroupID. Single-chat messages must have no groupID and go
        // between the peer and me in either direction.
        if (!belongsHere(msg) || !shouldKeepInChatHistory(msg, currentUserID)) return
        val ui = msg.toUI(currentUserID, isGroupConversation)
        // A known clientMsgID is replaced in place, for example the echo of an optimistic send. A
        // new one is appended without sorting.
        _messages.update { list ->
            if (list.any { it.clientMsgID == ui.clientMsgID }) list.map { if (it.clientMsgID == ui.clientMsgID) ui else it }
            else list + ui
        }
        // A live gift from someone else plays its effect once and is recorded in GiftPlayedStore
        // first.
        if (msg.contentType == 201 && msg.sendID != currentUserID && !GiftPlayedStore.isPlayed(conversationID, msg.clientMsgID)) {
            GiftPlayedStore.markPlayed(conversationID, msg.clientMsgID)
            playGiftEffectIfAny(ui.giftInfo)
        }
        // Only incoming messages trigger mark-read, and only while ChatScreenTracker reports that
        // this conversation is being viewed.
        if (msg.sendID != currentUserID && ChatScreenTracker.isViewing(conversationID)) captureUnreadThenMarkRead()
    }

    /** 撤回：把对应消息替换为一行撤回提示。 */
    fun handleMessageRevoked(rawJson: String) {
        // Invalid JSON or a non-object is ignored.
        val obj = runCatching { Json.parseToJsonElement(rawJson).jsonObject }.getOrNull() ?: return
        // Without a clientMsgID there is nothing to replace.
        val id = obj["clientMsgID"]?.jsonPrimitive?.content ?: return
        val revoker = obj["revokerID"]?.jsonPrimitive?.content.orEmpty()
        // The name is 你 for myself, otherwise the revoker's nickname, and 对方 when no nickname is
        // given.
        val name = if (revoker == currentUserID) "你" else obj["revokerNickname"]?.jsonPrimitive?.content ?: "对方"
        // The item stays in place and becomes a 2101 notice with the revoke text, the same form
        // markRevoked uses.
        _messages.update { list ->
            list.map { if (it.clientMsgID == id) it.copy(contentType = 2101, text = "$name 撤回了一条消息") else it }
        }
    }

    fun handleMessageDeleted(rawJson: String) {
        // Unparseable input or a missing ID leaves the list unchanged.
        val id = runCatching { Json.parseToJsonElement(rawJson).jsonObject["clientMsgID"]?.jsonPrimitive?.content }.getOrNull() ?: return
        _messages.update { list -> list.filterNot { it.clientMsgID == id } }
    }

    /** 已读回执：回执里的 msgIDList 对应的自己的消息标为已读。 */
    fun handleReadReceipt(rawJson: String, isGroup: Boolean) {
        // Receipts for the other conversation type are ignored.
        if (isGroup != isGroupConversation) return
        val root = runCatching { Json.parseToJsonElement(rawJson) }.getOrNull() ?: return
        // A single receipt object is wrapped, so both an array and an object are handled.
        val receipts = (root as? JsonArray) ?: JsonArray(listOf(root))
        // IDs from every receipt's msgIDList are pooled and matched against clientMsgID.
        val ids = receipts.flatMap { r ->
            (r.jsonObject["msgIDList"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
        }.toSet()
        // Empty receipts change nothing.
        if (ids.isEmpty()) return
        // Only my own messages are marked read.
        _messages.update { list -> list.map { if (it.isSelf && it.clientMsgID in ids) it.copy(isRead = true) else it } }
    }

    fun handleGroupSettingsSynced(groupId: String) {
        // getInfo 本身会发出该事件：这里只读本地群表，不再请求
        if (!isGroupConversation || groupId != peerGroupID) return
        // Only the local group row is read. A missing row or a failed query leaves the mute state
        // as it is.
        runCatching { ChatDatabaseManager.getInstance().getGroupById(groupId, currentUserID) }.getOrNull()?.let { applyGroupMute(it) }
    }

    fun handleGroupInfoChanged(info: OpenIMGroupInfo) {
        if (!isGroupConversation || info.groupID != peerGroupID) return
        // Empty name or face values do not overwrite what is shown.
        if (info.groupName.isNotEmpty()) _displayName.value = info.groupName
        if (info.faceURL.isNotEmpty()) _displayFaceURL.value = info.faceURL
        // Any group info change also re-asks the server for mute status.
        refreshMuteStatusFromApi(peerGroupID)
    }

    fun handleGroupMemberInfoChanged(info: OpenIMGroupMembersInfo) {
        if (!isGroupConversation || info.groupID != peerGroupID) return
        // Only a member already in the list is replaced. Unknown users are not added.
        _groupMembers.update { list -> list.map { if (it.userID == info.userID) info else it } }
        // A change to my own member info recomputes my personal mute.
        if (info.userID == currentUserID) refreshSelfMuteFromIM(_groupMembers.value)
    }

    /** 好友资料已刷新（含本页自己的刷新）：从缓存更新顶栏，不再重拉，免得刷新互相触发。 */
    fun handleFriendProfileRefreshed(userId: String) {
        // Only this single chat's peer is handled.
        if (isGroupConversation || userId != peerUserID) return
        // A cache miss does nothing.
        val friend = ProfileCache.getFriend(userId) ?: return
        // A non-blank remark is preferred over the nickname, and an empty corrected name is not
        // applied.
        correctServerDisplayName(friend.remark.ifBlank { friend.nickname }).takeIf { it.isNotEmpty() }?.let { _displayName.value = it }
        if (friend.portrait.isNotEmpty()) _displayFaceURL.value = friend.portrait
    }

    fun handleHistoryCleared() {
        // Bumping the epoch lets loads that started before the clear tell that their results are
        // out of date.
        historyEpoch++
        _messages.value = emptyList()
        // Paging is turned off because there is no older history left to fetch.
        _hasMoreHistory.value = false
        // The snapshot is removed, so the cleared messages do not come back on the next entry.
        PageDataCache.removeHistory(historyCacheKey())
    }

    fun handleGroupCallActiveState(event: AppEvent.RtcGroupCallActiveStateChanged) {
        // Call state changes for other groups are ignored.
        if (isGroupConversation && event.groupID == peerGroupID) _groupCallActive.value = event.isActive
    }

    // ════════════════ 头部 / 关系 ════════════════

    fun refreshGroupInfoIfNeeded() {
        // This runs only for group chats that have a group ID.
        if (!isGroupConversation || peerGroupID.isEmpty()) return
        screenModelScope.launch { GroupInfoRefresher(peerGroupID, this@ChatScreenModel).refresh() }
    }

    fun refreshFriendInfoIfNeeded() {
        // This runs only for single chats that have a peer ID.
        if (isGroupConversation || peerUserID.isEmpty()) return
        screenModelScope.launch { FriendInfoRefresher(peerUserID, this@ChatScreenModel).refresh() }
    }

    private fun loadGroupMembers() {
        // Without a group ID no members are loaded.
        if (peerGroupID.isEmpty()) return
        GroupMembersLoader(this, peerGroupID).run()
    }

    fun loadGroupOwnerID(gid: String) {
        screenModelScope.launch { GroupOwnerLoader(this@ChatScreenModel, gid).run() }
    }

    fun loadNotificationAccountIfNeeded() {
        // The account is fetched at most once per model. It is skipped when already loaded or when
        // there is no peer.
        if (_notificationAccount.value != null || peerUserID.isEmpty()) return
        screenModelScope.launch { fetchNotificationAccount(peerUserID) }
    }

    fun tryAutoShowAnnouncement(notice: String) {
        // The seen key is stored per group.
        val key = "chat_notice_seen_$peerGroupID"
        // The same notice text is never shown twice. A changed text is shown once and then
        // remembered.
        if (SettingsManager.get(key, "") == notice) return
        SettingsManager.put(key, notice)
        _announcement.value = notice
    }

    fun dismissAnnouncement() {
        _announcement.value = ""
    }

    /** 被移出群：服务端确认自己已不在群中时禁用输入。 */
    fun checkKickedStatus(gid: String) {
        screenModelScope.launch {
            // A failed call leaves isKicked unchanged.
            val status = runCatching { GroupApi.checkKicked(gid) }.getOrNull() ?: return@launch
            _isKicked.value = !status.isMember
        }
    }

    fun refreshMuteStatusFromApi(gid: String) {
        screenModelScope.launch {
            // A failed call keeps the current mute state.
            val status = runCatching { GroupApi.getMuteStatus(gid) }.getOrNull() ?: return@launch
            _isMuted.value = status.muted
            // The reason text is cleared whenever the user is not muted.
            _muteReason.value = if (status.muted) status.reason else ""
        }
    }

    private fun applyGroupMute(group: ChatGroup) {
        // Whole-group mute is checked first, so it wins over a personal mute.
        when {
            group.configSpeak == "N" -> { _isMuted.value = true; _muteReason.value = "全员禁言中" }
            group.memberSpeak == "N" -> { _isMuted.value = true; _muteReason.value = "你已被禁言" }
            else -> { _isMuted.value = false; _muteReason.value = "" }
        }
    }

    /** 依据 IM 群成员信息里自己的禁言截止时间更新禁言状态（全员禁言优先）。 */
    fun refreshSelfMuteFromIM(members: List<OpenIMGroupMembersInfo>) {
        // A personal mute end time cannot clear an active whole-group mute.
        if (_muteReason.value == "全员禁言中") return
        val self = members.firstOrNull { it.userID == currentUserID } ?: return
        // The end time is compared with now in milliseconds. For example, an end of 5000 with now
        // at 4000 means muted, and an end of 0 means not muted.
        val muted = self.muteEndTime > currentTimeMillis()
        _isMuted.value = muted
        _muteReason.value = if (muted) "你已被禁言" else ""
    }

    /** 对方把我拉黑时插入提示。 */
    suspend fun checkBlackAndInsertTip(uid: String) {
        // A failed check inserts nothing.
        val resp = runCatching { FriendApi.checkFriend(uid) }.getOrNull() ?: return
        // At most one blocked tip is shown per uid.
        if (resp.isBlocked && _messages.value.none { it.clientMsgID == "black_tip_$uid" }) {
            insertLocalTip("black_tip_$uid", "对方已拒收你的消息")
        }
    }

    /** 单聊好友关系：非好友时底栏显示「发送好友验证」。 */
    suspend fun checkFriendAndBlockSend(uid: String) {
        // System accounts and customer service skip the friend check.
        if (_isSystemAccount.value || isCustomerService()) return
        // A failed call keeps the current friend state.
        val resp = runCatching { FriendApi.checkFriend(uid) }.getOrNull() ?: return
        _isFriend.value = resp.isFriend
        // A peer reported as deleted also stops the peer from receiving messages.
        if (resp.deleted) markPeerDeleted(uid)
    }

    fun markPeerDeleted(uid: String) {
        // Other user IDs are ignored.
        if (uid != peerUserID) return
        _isPeerDeleted.value = true
        _allowReceiveMsg.value = false
    }

    fun handleSendBlockedByPeer() {
        // This shares its tip ID with checkBlackAndInsertTip, so only the first of the two tips
        // appears.
        if (_messages.value.any { it.clientMsgID == "black_tip_$peerUserID" }) return
        insertLocalTip("black_tip_$peerUserID", "消息已发出，但被对方拒收了")
    }

    fun recheckFriendAfterSendFailure() {
        // This applies only to single chats with a peer.
        if (isGroupConversation || peerUserID.isEmpty()) return
        screenModelScope.launch { checkFriendAndBlockSend(peerUserID) }
    }

    internal fun refreshFriendStateAfterAutoAccept(uid: String) {
        // The friend flag is set at once, then confirmed by a fresh check.
        _isFriend.value = true
        screenModelScope.launch { checkFriendAndBlockSend(uid) }
    }

    fun sendFriendVerification() {
        // This guard blocks a second request while one is in flight, and also blocks it when there
        // is no peer.
        if (_sendingFriendVerify.value || peerUserID.isEmpty()) return
        _sendingFriendVerify.value = true
        screenModelScope.launch { sendFriendVerificationOnce(peerUserID) }
    }

    fun refreshAppealStatus(silent: Boolean = false) {
        if (!isGroupConversation) return
        // A silent refresh leaves the loading flag untouched.
        if (!silent) _appealLoading.value = true
        // The call goes to the overload that takes the group ID.
        screenModelScope.launch { refreshAppealStatus(peerGroupID, silent) }
    }

    // ════════════════ 输入 / 草稿 ════════════════

    fun onInputChanged(value: TextFieldValue) {
        _inputText.value = value
    }

    fun saveDraft() {
        // The draft is trimmed and stored both locally and in the SDK conversation.
        val text = _inputText.value.text.trim()
        ChatDraftStore.set(conversationID, text)
        OpenIMConversationManager.setConversationDraft(conversationID, text, ClearDraftCallback())
    }

    fun clearDraft() {
        // This empties the input, the local store and the SDK draft together.
        _inputText.value = TextFieldValue("")
        ChatDraftStore.set(conversationID, "")
        OpenIMConversationManager.setConversationDraft(conversationID, "", ClearDraftCallback())
    }

    fun setQuote(msg: MessageItemUI) {
        _quoteTarget.value = msg
    }

    fun clearQuote() {
        _quoteTarget.value = null
    }

    // ════════════════ 发送 ════════════════

    /** 发送输入框文本；有引用时走引用消息。 */
    fun sendMessage() {
        // Whitespace-only input is not sent.
        val text = _inputText.value.text.trim()
        if (text.isBlank()) return
        // While muted, the input is kept and the mute reason is shown, or a default text when the
        // reason is blank.
        if (_isMuted.value) {
            AppToast.show(_muteReason.value.ifBlank { "禁言中，无法发送消息" })
            return
        }
        // The quote is taken and cleared before the coroutine starts, so a quick second send
        // cannot reuse it.
        val quote = _quoteTarget.value
        _quoteTarget.value = null
        screenModelScope.launch {
            if (quote != null) {
                // With a quote, the message goes out as a quote payload holding the original
                // message's IDs, type, text and sender.
                sendQuotedMessage(
                    QuoteMessagePayload(
                        text = text,
                        originClientMsgID = quote.clientMsgID,
                        originServerMsgID = quote.serverMsgID,
                        originContentType = quote.contentType,
                        originText = quote.text,
                        originSenderUserID = quote.senderUserID,
                        originSenderNickname = quote.senderNickname,
                        originSenderFaceURL = quote.senderFaceUrl,
                        ts = currentTimeMillis(),
                    ),
                    text,
                )
                return@launch
            }
            // If message creation fails, nothing is sent and the input is kept.
            val clientMsgID = OpenIMMessageManager.createTextMessage(text)
            if (clientMsgID.isEmpty()) return@launch
            OpenIMMessageManager.setMessageEx(clientMsgID, buildSenderExtension(isGroupConversation, peerGroupID))
            // The draft is cleared only after the SDK message exists.
            clearDraft()
            // The optimistic text bubble has status 1 and the current time, and it is appended at
            // the end.
            _messages.update { it + optimisticItem(clientMsgID, 101, text) }
            // The text is passed to the interceptor check and used as the notification preview.
            val sent = suspendSendMessage(clientMsgID, MessageSendScene.TEXT, textForMembership = text)
            if (sent != null) replaceMessage(clientMsgID, sent.toUI(currentUserID, isGroupConversation))
            else markOptimisticFailed(clientMsgID)
        }
    }

    /** 发送中的本地气泡。 */
    internal fun optimisticItem(clientMsgID: String, contentType: Int, text: String) = MessageItemUI(
        clientMsgID = clientMsgID, serverMsgID = "", contentType = contentType, isSelf = true, text = text,
        senderNickname = _selfNickname.value, senderFaceUrl = _selfFaceUrl.value, senderUserID = currentUserID,
        sendTime = currentTimeMillis(), status = 1, isRead = false, isGroup = isGroupConversation,
    )

    /**
     * 发送已创建的 SDK 消息并挂起到结果；失败返回 null。
     * [textForMembership] 为文本内容时交给发送拦截器检查。
     */
    suspend fun suspendSendMessage(
        clientMsgID: String,
        scene: MessageSendScene = MessageSendScene.UNKNOWN,
        textForMembership: String? = null,
        onProgress: (Long) -> Unit = {},
    ): OpenIMMessageInfo? {
        // A single chat sends to peerUserID with an empty groupID, and a group chat does the
        // reverse.
        val recvID = if (isGroupConversation) "" else peerUserID
        val groupID = if (isGroupConversation) peerGroupID else ""
        val check = MessageSendInterceptor.interceptDetail(
            MessageSendContext(scene = scene, clientMsgID = clientMsgID, recvID = recvID, groupID = groupID, textPreview = textForMembership)
        )
        // A blocked send shows its reason when there is one and returns null, which callers treat
        // as a failure.
        if (!check.allowed) {
            if (check.reason.isNotEmpty()) AppToast.show(check.reason)
            return null
        }
        // The SDK callback resumes this coroutine with the sent message or null. The preview is
        // cut to 40 characters.
        return suspendCoroutine { cont ->
            OpenIMMessageManager.sendMessage(
                clientMsgID, recvID, groupID, _selfNickname.value, textForMembership.orEmpty().take(40),
                SendMessageCallback(cont, this, onProgress),
            )
        }
    }

    /**
     * The delete result comes back through the callback as a Boolean.
     */
    internal suspend fun suspendDeleteMessage(conversationID: String, clientMsgID: String): Boolean =
        suspendCancellableCoroutine { cont ->
            OpenIMMessageManager.deleteMessage(conversationID, clientMsgID, ChatScreenModelSuspendDeleteMessageCallback(cont))
        }

    fun replaceMessage(clientMsgID: String, item: MessageItemUI) {
        // An unknown clientMsgID changes nothing.
        _messages.update { list -> list.map { if (it.clientMsgID == clientMsgID) item else it } }
    }

    fun updateUploadProgress(clientMsgID: String, progress: Long) {
        // Progress arrives as a Long and is stored as an Int.
        _messages.update { list -> list.map { if (it.clientMsgID == clientMsgID) it.copy(uploadProgress = progress.toInt()) else it } }
    }

    /** 标记发送失败（status = 3）。 */
    fun markOptimisticFailed(clientMsgID: String) {
        // Status 3 is the failed state that the retry path starts from.
        _messages.update { list -> list.map { if (it.clientMsgID == clientMsgID) it.copy(status = 3) else it } }
    }

    fun markContactCardFailed(clientMsgID: String) = markOptimisticFailed(clientMsgID)

    fun markCirclePostShareFailed(clientMsgID: String) = markOptimisticFailed(clientMsgID)

    fun sendImageFromLocalPath(path: String) {
        // This entry point always runs the NSFW pre-check.
        screenModelScope.launch { sendImageFromLocalPath(path, alreadyNsfwChecked = false) }
    }

    fun sendVideoFromLocalPath(path: String, durationMs: Long, snapshotPath: String) {
        // The first argument, false, selects the normal path rather than the one that keeps
        // original quality.
        screenModelScope.launch { sendVideoFromLocalPathBody(false, path, durationMs, snapshotPath) }
    }

    /** 地图选点后发送位置：静态地图字节同时作为本地预览（base64）。 */
    @OptIn(ExperimentalEncodingApi::class)
    fun sendLocation(lat: Double, lng: Double, address: String, staticMapBytes: ByteArray?) {
        // The preview is plain base64 with no data URI prefix, and null bytes give an empty
        // preview.
        val preview = staticMapBytes?.let { Base64.encode(it) }.orEmpty()
        // The inner call puts the address first, then lat and lng, then the preview and the raw
        // bytes.
        screenModelScope.launch { sendLocation(address, lat, lng, preview, staticMapBytes) }
    }

    fun retry(item: MessageItemUI) {
        // The resend runs in the model scope, so it outlives the caller's gesture.
        screenModelScope.launch { resendMessage(item) }
    }

    /** 撤回自己的消息（或管理员撤回群成员消息）；气泡随服务端的撤回通知改变，被拒时保持原样。 */
    fun revoke(item: MessageItemUI) {
        screenModelScope.launch {
            // The coroutine only waits for the SDK callback. The bubble changes through
            // markRevoked or the revoke event, not here.
            suspendCoroutine { cont ->
                OpenIMMessageManager.revokeMessage(conversationID, item.clientMsgID, ChatScreenModelSuspendRevokeCallback(cont))
            }
        }
    }

    internal fun markRevoked(clientMsgID: String) {
        // This uses the same 2101 form as handleMessageRevoked, always with 你 as the name.
        _messages.update { list -> list.map { if (it.clientMsgID == clientMsgID) it.copy(contentType = 2101, text = "你 撤回了一条消息") else it } }
    }

    fun delete(item: MessageItemUI) {
        // A single delete reuses batchDelete with a no-op completion.
        screenModelScope.launch { batchDelete(listOf(item)) {} }
    }

    // ════════════════ 分享卡片 ════════════════

    /** 团购分享卡片的本地占位（216 团购、217 券、218 订单）。 */
    internal fun groupBuyOptimistic(payload: GroupBuySharePayload, contentType: Int, now: Long): MessageItemUI =
        optimisticItem("local_groupbuy_${contentType}_$now", contentType, payload.title).copy(
            sendTime = now,
            groupBuyDealShareInfo = payload.takeIf { contentType == 216 },
            groupBuyVoucherShareInfo = payload.takeIf { contentType == 217 },
            groupBuyOrderShareInfo = payload.takeIf { contentType == 218 },
        )

    /** 发自定义分享卡片：先插入占位，创建 SDK 消息后换成真实 clientMsgID，再发送。 */
    internal suspend fun sendShareCard(
        localClientMsgID: String,
        contentType: Int,
        description: String,
        payloadJson: String,
        optimistic: MessageItemUI,
    ) {
        // The optimistic item is built with an empty ID, so it is given the local placeholder ID
        // here.
        _messages.update { it + optimistic.copy(clientMsgID = localClientMsgID) }
        val ext = buildSenderExtension(isGroupConversation, peerGroupID)
        // An empty result means creation failed, and the placeholder is marked failed under its
        // local ID.
        val clientMsgID = OpenIMMessageManager.createCustomMessage(data = payloadJson, extension = ext, description = description)
        if (clientMsgID.isEmpty()) {
            markOptimisticFailed(localClientMsgID)
            return
        }
        // The sender extension is also set on the created message, as in the other send paths.
        OpenIMMessageManager.setMessageEx(clientMsgID, ext)
        // The placeholder takes the real clientMsgID, so replaceMessage and markOptimisticFailed
        // can find it.
        _messages.update { list -> list.map { if (it.clientMsgID == localClientMsgID) it.copy(clientMsgID = clientMsgID) else it } }
        val sent = suspendSendMessage(clientMsgID, MessageSendScene.UNKNOWN)
        if (sent != null) replaceMessage(clientMsgID, sent.toUI(currentUserID, isGroupConversation))
        else markOptimisticFailed(clientMsgID)
    }

    /** 店铺客服会话里发商品卡片（213）。 */
    fun sendShopGoods(goods: ShopGoodsCard) {
        // The same timestamp is used for the payload ts and the local placeholder ID.
        val now = currentTimeMillis()
        // The price in cents is divided by 100 before formatting. For example, 1999 becomes 19.99.
        val payload = ProductSharePayload(
            productId = goods.id.toString(), productName = goods.title, productImage = goods.cover,
            productPrice = formatYuanAmount(goods.priceCents / 100.0),
            senderUserID = currentUserID, senderNickname = _selfNickname.value, senderFaceURL = _selfFaceUrl.value, ts = now,
        )
        // The placeholder ID is assigned later by sendShareCard.
        val optimistic = optimisticItem("", 213, "[商品] ${goods.title}").copy(productShareInfo = payload)
        screenModelScope.launch { sendShareCard("local_goods_$now", 213, "[商品] ${goods.title}", ProductSharePayload.encode(payload), optimistic) }
    }

    /** 店铺客服会话里发订单卡片（215）。 */
    fun sendShopOrder(order: ShopOrder) {
        val now = currentTimeMillis()
        // With no preview items, the goods title and cover are empty.
        val first = order.itemsPreview.firstOrNull()
        val payload = ShopOrderSharePayload(
            orderNo = order.orderNo, statusText = order.statusText, goodsTitle = first?.goodsTitle.orEmpty(),
            goodsCover = first?.goodsCover.orEmpty(), amountCents = order.amountCents, itemCount = order.itemCount,
            orderId = order.id, senderUserID = currentUserID, senderNickname = _selfNickname.value,
            senderFaceURL = _selfFaceUrl.value, ts = now,
        )
        val optimistic = optimisticItem("", 215, "[订单] ${order.orderNo}").copy(shopOrderShareInfo = payload)
        screenModelScope.launch { sendShareCard("local_order_$now", 215, "[订单] ${order.orderNo}", ShopOrderSharePayload.encode(payload), optimistic) }
    }

    // ════════════════ 发送辅助 ════════════════

    /** 原画发送：保留画质（仍经过统一的转封装 / 截断）。 */
    internal suspend fun originalOrCompressedVideo(path: String, id: String): String =
        MediaPreparer.prepareVideo(path, wantOriginal = true)?.path ?: path.also { diagLog("ChatSM", "原画预处理失败 id=$id") }

    /** 普通发送：压缩后的视频路径，压缩失败时发原文件。 */
    internal suspend fun compressVideoForSend(path: String, id: String): String =
        MediaPreparer.prepareVideo(path, wantOriginal = false)?.path ?: path.also { diagLog("ChatSM", "视频压缩失败 id=$id") }

    /** 待发送图片的临时文件路径。 */
    internal fun buildTempImagePath(index: Int): String =
        "${FileStorage.cacheDir}/chat_send_${currentTimeMillis()}_$index.jpg"

    /** 消息收藏请求：文字收正文，图片 / 视频收地址，其余收预览文字。 */
    internal fun buildFavoriteRequest(msg: MessageItemUI): FavoriteCreateRequest = when (msg.contentType) {
        // Pictures are saved by source URL, and a missing pictureInfo gives an empty URL.
        102 -> FavoriteCreateRequest(type = "image", url = msg.pictureInfo?.sourceUrl.orEmpty(), sourceMsgId = msg.clientMsgID)
        // Videos are saved by video URL. Every other type is saved as its display text.
        104 -> FavoriteCreateRequest(type = "video", url = msg.videoInfo?.videoUrl.orEmpty(), sourceMsgId = msg.clientMsgID)
        else -> FavoriteCreateRequest(type = "text", content = msg.text, sourceMsgId = msg.clientMsgID)
    }

    /** 领取转账后给对方发一条领取通知（自定义消息，不进列表）。 */
    internal fun broadcastTransferClaimNotify(transferId: Long) {
        // The payload carries the transfer ID, the claimer and the time.
        val data = TransferClaimNotifyPayload.encode(TransferClaimNotifyPayload(transferId = transferId, claimerUserID = currentUserID, ts = currentTimeMillis()))
        // The message has no sender extension, and the list never shows it.
        val clientMsgID = OpenIMMessageManager.createCustomMessage(data = data, extension = "", description = "[转账已领取]")
        // If creation fails, no notice is sent.
        if (clientMsgID.isEmpty()) return
        // The notice is sent with an empty nickname and preview, and its callback carries the
        // transfer and message IDs.
        OpenIMMessageManager.sendMessage(
            clientMsgID, if (isGroupConversation) "" else peerUserID, if (isGroupConversation) peerGroupID else "", "", "",
            TransferClaimNotifyCallback(transferId, clientMsgID),
        )
    }

    // ════════════════ 多选 ════════════════

    fun enterMultiSelectMode(first: MessageItemUI) {
        _isMultiSelectMode.value = true
        // Entering the mode selects the message that was long-pressed.
        _selectedMsgIDs.value = setOf(first.clientMsgID)
    }

    fun toggleSelect(clientMsgID: String) {
        // Calling toggle again on the same ID removes it from the selection.
        _selectedMsgIDs.update { if (clientMsgID in it) it - clientMsgID else it + clientMsgID }
    }

    fun exitMultiSelectMode() {
        _isMultiSelectMode.value = false
        // Leaving the mode clears the whole selection.
        _selectedMsgIDs.value = emptySet()
    }

    /**
     * Selected IDs are resolved against the current list, so deleted messages drop out.
     */
    fun selectedMessages(): List<MessageItemUI> = getSelectedMessages(_messages.value, _selectedMsgIDs.value)

    override fun onDispose() {
        // The snapshot is saved here on dispose, and init reads it on the next entry.
        cacheHistoryForNextEntry()
    }
}
