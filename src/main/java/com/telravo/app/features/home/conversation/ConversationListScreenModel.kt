package com.telravo.app.features.home.conversation

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.api.MineApi
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.home.conversation.v2.OpenConversationAction
import com.telravo.app.features.notification.syncServerBadge
import com.telravo.app.openim.OpenIMConversationManager
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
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
        conversationID = conversationID,
        conversationType = conversationType,
        userID = userID,
        groupID = groupID,
        showName = showName,
        faceURL = faceURL,
        unreadCount = unreadCount.toInt(),
        isPinned = isPinned,
        recvMsgOpt = recvMsgOpt,
        formattedTime = ConversationListScreenModel.formatConversationTime(sendTimeMs),
        lastMessage = lastMsg,
        latestMsgSendTime = sendTimeMs,
        draftText = draftText,
        groupAtType = effectiveAtType,
        ownerIsVip = resolvedOwnerIsVip,
        peerIsVip = resolvedPeerIsVip,
        peerVipLevel = resolvedVipLevel,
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

/**
 * 会话列表 ScreenModel：分页拉取 OpenIM 会话、响应 IM / 业务事件增量更新、
 * 维护在线状态、自身资料、置顶 / 免打扰 / 删除等操作。
 *
 * 列表始终按「置顶优先，再按最新消息时间倒序」排列。
 */
class ConversationListScreenModel : ScreenModel {

    internal val _conversations = MutableStateFlow<List<ConversationItemUI>>(emptyList())
    val conversations: StateFlow<List<ConversationItemUI>> = _conversations.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    internal val _isInitialLoading = MutableStateFlow(true)
    val isInitialLoading: StateFlow<Boolean> = _isInitialLoading.asStateFlow()

    private val _showNotificationBanner = MutableStateFlow(false)
    val showNotificationBanner: StateFlow<Boolean> = _showNotificationBanner.asStateFlow()

    internal val _selfUserName = MutableStateFlow("")
    val selfUserName: StateFlow<String> = _selfUserName.asStateFlow()
    internal val _selfFaceUrl = MutableStateFlow("")
    val selfFaceUrl: StateFlow<String> = _selfFaceUrl.asStateFlow()
    private val _selfIsVip = MutableStateFlow(false)
    val selfIsVip: StateFlow<Boolean> = _selfIsVip.asStateFlow()
    private val _selfVipLevel = MutableStateFlow(0L)
    val selfVipLevel: StateFlow<Long> = _selfVipLevel.asStateFlow()
    private val _selfPrettyNumber = MutableStateFlow(false)
    val selfPrettyNumber: StateFlow<Boolean> = _selfPrettyNumber.asStateFlow()

    private val _onlineStatus = MutableStateFlow(OnlineStatus.Loading)
    val onlineStatus: StateFlow<OnlineStatus> = _onlineStatus.asStateFlow()

    /** 会话未读总数（不含官方服务号） */
    internal val _totalUnread = MutableStateFlow(0)
    /** 官方服务号（公告 / 举报 / 支付）未读，由列表页同步 */
    private var officialUnread = 0

    /** 固定入口（互动、粉丝等）置顶 key，按 server user_id 存本地 */
    private val _fixedPinnedKeys = MutableStateFlow(loadFixedPinnedKeys())
    val fixedPinnedKeys: StateFlow<Set<String>> = _fixedPinnedKeys.asStateFlow()
    val officialPinnedKeys: StateFlow<Set<String>> = OfficialServiceStore.pinnedKeys
    val officialHiddenKeys: StateFlow<Set<String>> = OfficialServiceStore.hiddenKeys

    internal var lastConnectedAt = 0L
    internal var selfStatusSubscribed = false
    /** 本地刚删除的会话 → 删除时间；期间收到的同 ID 会话变更不再加回列表 */
    internal val recentlyDeletedAt = mutableMapOf<String, Long>()

    private var nextOffset = 0L
    private var resolveTimeoutJob: Job? = null

    init {
        screenModelScope.launch { AppEventBus.events.collect(EventCollector(this@ConversationListScreenModel)) }
        screenModelScope.launch {
            NetworkMonitor.isAvailable.collect(OnlineStatusCollector(Ref.ObjectRef(), this@ConversationListScreenModel))
        }
        loadSelfProfile()
        refreshNotificationBanner()
        applyImStateToOnlineStatus("初始化")
        if (OpenIMService.state == OpenIMService.State.CONNECTED) loadConversations()
    }

    // ─── 加载 ───────────────────────────────────────────────

    /** 拉取第一页（已在加载时忽略） */
    fun loadConversations() {
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val page = fetchConversationListSplit(0L, PAGE_SIZE, this@ConversationListScreenModel)
                if (page.success) {
                    val list = toItems(parseConversationListSplit(page))
                    nextOffset = PAGE_SIZE
                    _hasMore.value = list.size >= PAGE_SIZE
                    _conversations.value = sortItems(list)
                    syncRealTotalUnread()
                }
            } finally {
                _isLoading.value = false
                _isInitialLoading.value = false
            }
        }
    }

    fun loadMore() {
        if (_isLoading.value || !_hasMore.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val page = fetchConversationListSplit(nextOffset, PAGE_SIZE, this@ConversationListScreenModel)
                if (page.success) {
                    val list = toItems(parseConversationListSplit(page))
                    nextOffset += PAGE_SIZE
                    _hasMore.value = list.size >= PAGE_SIZE
                    mergeItems(list)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun refresh() {
        if (_isRefreshing.value) return
        _isRefreshing.value = true
        screenModelScope.launch {
            try {
                activeRefresh()
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /** 丢弃分页位置重新加载第一页 */
    fun forceReload() {
        _isLoading.value = false
        nextOffset = 0L
        loadConversations()
    }

    /** 首屏主动刷新：个人信息 → 会话 → 群信息 */
    fun activeRefresh() {
        screenModelScope.launch {
            ActiveRefreshProfileFetcher()()
            forceReload()
            runCatching { ActiveRefreshGroupInfoRefresher(this@ConversationListScreenModel)() }
        }
    }

    /** 从服务端刷新群资料（群头像 / 名称），再重拉列表 */
    suspend fun refreshGroupInfoFromServer() {
        GroupApi.getGroupList()
        forceReload()
    }

    fun loadSelfProfile() {
        // ProfileUpdated is posted after getInfo has cached the profile: read that cache.
        val me = MineApi.cachedLocalUser ?: return
        if (me.nickname.isNotBlank()) _selfUserName.value = me.nickname
        if (me.portrait.isNotBlank()) _selfFaceUrl.value = me.portrait
        _selfIsVip.value = me.isVip
        _selfVipLevel.value = me.vipLevel
        _selfPrettyNumber.value = me.isPrettyNumber
    }

    fun resetAllState() {
        _conversations.value = emptyList()
        _totalUnread.value = 0
        _hasMore.value = false
        nextOffset = 0L
        recentlyDeletedAt.clear()
        latestMsgFallbackCache.clear()
    }

    // ─── 事件 ───────────────────────────────────────────────

    fun handleConversationChanged(list: List<OpenIMConversationInfo>) {
        mergeItems(toItems(list))
    }

    fun handleNewConversation(list: List<OpenIMConversationInfo>) {
        mergeItems(toItems(list))
    }

    fun handleConversationDeleted(conversationID: String) {
        _conversations.update { list -> list.filterNot { it.conversationID == conversationID } }
        syncRealTotalUnread()
    }

    fun handleChatHistoryCleared(conversationID: String) {
        latestMsgFallbackCache.remove(conversationID)
        screenModelScope.launch { ConversationSnapshotUpdater(this@ConversationListScreenModel)(conversationID) }
    }

    /** 群资料或群设置变更：重新取该群会话 */
    fun handleGroupSettingsSynced(groupId: String) {
        val gid = groupId.removePrefix("sg_")
        val conv = _conversations.value.firstOrNull { it.groupID.removePrefix("sg_") == gid } ?: return
        screenModelScope.launch {
            val info = suspendCoroutine<OpenIMConversationInfo?> { cont ->
                OpenIMConversationManager.getOneConversation(conv.groupID, conv.conversationType, GetOneConversationCallback(cont, this@ConversationListScreenModel))
            } ?: return@launch
            mergeItems(toItems(listOf(info)))
        }
    }

    /** 好友资料刷新：重算该好友单聊行的 VIP / 靓号 */
    fun handleFriendProfileRefreshed(userId: String) {
        _conversations.update { list ->
            list.map {
                if (it.conversationType == 1 && it.userID == userId) {
                    it.copy(
                        peerIsVip = resolvePeerIsVip(userId),
                        peerVipLevel = resolvePeerVipLevel(userId),
                        peerIsPrettyNumber = resolvePeerPrettyNumber(userId),
                    )
                } else it
            }
        }
    }

    /** 好友 / 黑名单变化后重新拉取，列表按 SDK 的最新状态展示 */
    fun refreshBlockedUserIdsAfterFriendshipChange() {
        forceReload()
    }

    /** 新消息：按路由字段取对应会话，取不到时用消息合成一条 */
    fun scheduleConversationFetchFromMessage(rawJson: String) {
        val routing = extractConversationRouting(rawJson) ?: return
        val me = OpenIMService.currentUserID()
        val isGroup = routing.sessionType == 2 || routing.sessionType == 3
        val sourceID = if (isGroup) routing.groupID else if (routing.sendID == me) routing.recvID else routing.sendID
        if (sourceID.isBlank()) return
        latestMsgFallbackCache[sourceID] = rawJson
        screenModelScope.launch {
            val info = suspendCoroutine<OpenIMConversationInfo?> { cont ->
                OpenIMConversationManager.getOneConversation(sourceID, routing.sessionType, GetOneConversationCallback(cont, this@ConversationListScreenModel))
            }
            val conversationID = info?.conversationID ?: return@launch
            latestMsgFallbackCache.remove(sourceID)
            latestMsgFallbackCache[conversationID] = rawJson
            mergeItems(toItems(listOf(info)))
        }
    }

    fun scheduleConversationFetchFromOfflineMessages(rawJson: String) {
        OpenIMMessageParser.parseMessageList(rawJson).forEach { msg ->
            scheduleConversationFetchFromMessage(Json.encodeToString(OpenIMMessageInfo.serializer(), msg))
        }
    }

    /** 对账：重算未读总数并同步服务端角标 */
    fun scheduleConversationReconcile(reason: String) {
        if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 对账未读 reason=$reason")
        syncRealTotalUnread()
        screenModelScope.launch { syncServerBadge(_totalUnread.value + officialUnread) }
    }

    /** 按当前列表重算未读总数（免打扰会话不计） */
    fun syncRealTotalUnread() {
        _totalUnread.value = _conversations.value.filter { it.recvMsgOpt == 0 }.sumOf { it.unreadCount }
    }

    fun refreshFormattedTimes() {
        _conversations.update { list -> list.map { it.copy(formattedTime = formatConversationTime(it.latestMsgSendTime)) } }
    }

    fun purgeDeletedPeerConversations() {
        val peers = _conversations.value.filter { it.conversationType == 1 && it.userID.isNotBlank() }.map { it.userID }
        if (peers.isEmpty()) return
        screenModelScope.launch { PurgeDeletedPeerConversations(peers, this@ConversationListScreenModel).purge() }
    }

    fun removeDeletedPeerConversation(conversationID: String, userID: String) {
        if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 剔除已注销账号会话 userID=$userID")
        handleConversationDeleted(conversationID)
        screenModelScope.launch { suspendDeleteConversation(conversationID) }
    }

    // ─── 在线状态 ────────────────────────────────────────────

    fun setOnlineStatus(status: OnlineStatus) {
        if (status != OnlineStatus.Loading) resolveTimeoutJob?.cancel()
        _onlineStatus.value = status
    }

    fun applyImStateToOnlineStatus(reason: String) {
        if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 按 IM 状态重判在线 reason=$reason state=${OpenIMService.state}")
        setOnlineStatus(
            when (OpenIMService.state) {
                OpenIMService.State.CONNECTED -> OnlineStatus.Online
                OpenIMService.State.CONNECTING, OpenIMService.State.IDLE -> OnlineStatus.Loading
                else -> OnlineStatus.Offline
            }
        )
    }

    /** IM 已连接后订阅自身在线状态（只订一次，断线后重置） */
    fun subscribeSelfOnlineStatus() {
        if (selfStatusSubscribed) return
        selfStatusSubscribed = true
        setOnlineStatus(OnlineStatus.Online)
    }

    /** 网络恢复后若迟迟未连上，按离线展示 */
    fun beginOnlineResolveTimeout() {
        resolveTimeoutJob?.cancel()
        setOnlineStatus(OnlineStatus.Loading)
        resolveTimeoutJob = screenModelScope.launch {
            delay(ONLINE_RESOLVE_TIMEOUT_MS)
            if (_onlineStatus.value == OnlineStatus.Loading) _onlineStatus.value = OnlineStatus.Offline
        }
    }

    fun isSdkLoggedOutError(code: Int, error: String): Boolean =
        code == SDK_NOT_LOGIN_CODE || error.contains("not login", ignoreCase = true)

    // ─── 通知横幅 ────────────────────────────────────────────

    fun refreshNotificationBanner() {
        _showNotificationBanner.value = !PermissionManager.isGranted(PermissionType.NOTIFICATION) &&
            !SettingsManager.get(KEY_BANNER_DISMISSED, false)
    }

    fun requestNotificationPermission() {
        screenModelScope.launch {
            PermissionManager.request(PermissionType.NOTIFICATION)
            refreshNotificationBanner()
        }
    }

    /** 横幅「去开启」：打开系统设置页开启通知 */
    fun openNotificationSettings() {
        PermissionManager.openAppSettings()
    }

    fun dismissNotificationBanner() {
        SettingsManager.put(KEY_BANNER_DISMISSED, true)
        _showNotificationBanner.value = false
    }

    // ─── 会话操作 ────────────────────────────────────────────

    fun markAsRead(conversationID: String) {
        val conv = _conversations.value.firstOrNull { it.conversationID == conversationID } ?: return
        if (conv.unreadCount == 0) return
        updateConversationReadStatus(conversationID, "")
        screenModelScope.launch {
            suspendCoroutine { cont ->
                OpenIMConversationManager.markConversationMessageAsRead(conversationID, MarkAsReadCallback(cont))
            }
        }
    }

    /** 本地清零未读（服务号等无 SDK 会话的行也走这里） */
    fun updateConversationReadStatus(conversationID: String, messageID: String) {
        _conversations.update { list -> list.map { if (it.conversationID == conversationID) it.copy(unreadCount = 0) else it } }
        syncRealTotalUnread()
    }

    /** 服务号按消息类型清未读：类型对应的官方会话 key */
    fun markTypeAsRead(type: String) {
        updateConversationReadStatus(type, "")
    }

    /** 服务号按消息类型置顶 */
    fun setTypeAsTop(conversationID: String, setTop: Boolean, type: String) {
        if (conversationID in OfficialServiceStore.pinnedKeys.value != setTop) OfficialServiceStore.togglePin(conversationID)
        if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 服务号置顶 type=$type top=$setTop")
    }

    fun togglePin(conversationID: String, userID: String, groupID: String, currentPinned: Boolean) {
        val target = !currentPinned
        _conversations.update { list ->
            sortItems(list.map { if (it.conversationID == conversationID) it.copy(isPinned = target) else it })
        }
        screenModelScope.launch {
            togglePinPersist(conversationID, target, userID, groupID)
            val top = if (target) "Y" else "N"
            runCatching {
                if (userID.isNotBlank()) FriendApi.setTop(userID, top)
                else if (groupID.isNotBlank()) GroupApi.setTop(groupID.removePrefix("sg_"), top)
            }.onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 置顶上报失败: ${e.message}")
            }
        }
    }

    fun setConversationSwipeTop(conv: ConversationItemUI, top: Boolean) {
        if (conv.isPinned != top) togglePin(conv.conversationID, conv.userID, conv.groupID, conv.isPinned)
    }

    fun clearConversationSwipe(conv: ConversationItemUI) {
        deleteConversation(conv.conversationID)
    }

    /** 侧滑「标为已读」：hidden 为 true 时清未读；openAfter 时随后进入会话 */
    fun setConversationSwipeHidden(conv: ConversationItemUI, hidden: Boolean, openAfter: Boolean) {
        if (hidden) markAsRead(conv.conversationID)
        if (openAfter) AppNavigator.push(
            ChatScreen(
                conversationID = conv.conversationID,
                userID = conv.userID,
                groupID = conv.groupID,
                showName = conv.showName,
                faceURL = conv.faceURL,
                conversationType = conv.conversationType,
                draftText = conv.draftText,
            )
        )
    }

    fun openConversation(conv: ConversationItemUI, navigator: Navigator, draft: String?) {
        OpenConversationAction(this, conv, navigator, draft)()
    }

    /** 先从列表移除，再后台删除快照与 IM 会话；失败时回滚 */
    fun deleteConversation(conversationID: String) {
        recentlyDeletedAt[conversationID] = currentTimeMillis()
        _conversations.update { list -> list.filterNot { it.conversationID == conversationID } }
        screenModelScope.launch { DeleteConversationJob(conversationID, this@ConversationListScreenModel)() }
    }

    fun toggleFixedPin(key: String) {
        val current = _fixedPinnedKeys.value
        _fixedPinnedKeys.value = if (key in current) current - key else current + key
        SettingsManager.put(fixedPinnedKey(), _fixedPinnedKeys.value.joinToString(","))
    }

    fun toggleOfficialPin(key: String) = OfficialServiceStore.togglePin(key)
    fun hideOfficial(key: String) = OfficialServiceStore.hide(key)
    fun restoreOfficial(key: String) = OfficialServiceStore.restore(key)

    /** 官方服务号未读（隐藏的不计入），参与总未读角标 */
    fun updateOfficialUnread(news: Int, report: Int, pay: Int, hidden: Set<String>) {
        officialUnread = (if ("fixed_news" in hidden) 0 else news) +
            (if ("fixed_report_team" in hidden) 0 else report) +
            (if ("fixed_pay_team" in hidden) 0 else pay)
    }

    // ─── 内部 ───────────────────────────────────────────────

    /** 过滤不展示的会话并转为 UI 模型，顺带缓存最新消息快照 */
    private fun toItems(list: List<OpenIMConversationInfo>): List<ConversationItemUI> {
        val deletedAfter = currentTimeMillis() - DELETED_HOLD_MS
        val visible = list.filterNot { it.shouldFilterConversation() }
            .filterNot { (recentlyDeletedAt[it.conversationID] ?: 0L) > deletedAfter }
        val snapshots = visible.filter { it.latestMsg.isNotBlank() }.map {
            latestMsgFallbackCache[it.conversationID] = it.latestMsg
            PendingSnapshot(it.conversationID, it.showName, it.faceURL, it.latestMsg, it.latestMsgSendTime)
        }
        if (snapshots.isNotEmpty()) conversationSnapshotScope.launch { saveSnapshotsInBackground(snapshots) }
        return visible.map { it.toUI() }
    }

    /** 按 conversationID 覆盖或新增，再排序 */
    private fun mergeItems(items: List<ConversationItemUI>) {
        if (items.isEmpty()) return
        val byId = items.associateBy { it.conversationID }
        _conversations.update { list ->
            sortItems(list.filterNot { it.conversationID in byId } + items)
        }
        syncRealTotalUnread()
    }

    private fun sortItems(list: List<ConversationItemUI>): List<ConversationItemUI> =
        list.sortedWith(ApplyLocalPinStateLatestComparator(ApplyLocalPinStatePinnedComparator<Unit>()))

    private fun fixedPinnedKey() = "fixed_pinned_${AccountManager.currentServerUserId}"

    private fun loadFixedPinnedKeys(): Set<String> =
        SettingsManager.get(fixedPinnedKey(), "").split(",").filter { it.isNotBlank() }.toSet()

    /** SDK 回调结果的原始包装 */
    data class ConversationPacket(val success: Boolean, val raw: String?)

    /** 待落库的会话快照 */
    data class PendingSnapshot(
        val conversationID: String,
        val showName: String,
        val faceURL: String,
        val latestMsg: String,
        val latestMsgSendTime: Long,
    )

    companion object {
        private const val PAGE_SIZE = 50L
        private const val ONLINE_RESOLVE_TIMEOUT_MS = 10_000L
        /** 删除后这段时间内 SDK 回推的同一会话不再加回列表 */
        private const val DELETED_HOLD_MS = 5_000L
        /** OpenIM：SDK 未登录 */
        private const val SDK_NOT_LOGIN_CODE = 10102
        private const val KEY_BANNER_DISMISSED = "conv_notification_banner_dismissed"

        /** conversationID（或新消息的来源 ID）→ 最近一条消息 JSON；会话 latestMsg 为空时兜底 */
        val latestMsgFallbackCache: MutableMap<String, String> = mutableMapOf()

        /** 清空聊天记录：丢弃预览缓存并通知列表清空该会话预览 */
        fun onConversationHistoryCleared(conversationID: String) {
            latestMsgFallbackCache.remove(conversationID)
            AppEventBus.post(AppEvent.ChatHistoryCleared(conversationID))
        }

        /** 秒、毫秒、微秒时间戳统一为毫秒 */
        fun normalizeTimestampMs(ts: Long): Long = when {
            ts <= 0L -> 0L
            ts < 100_000_000_000L -> ts * 1000
            ts > 100_000_000_000_000L -> ts / 1000
            else -> ts
        }

        /** 预览文本：草稿优先；群聊带发送者昵称；@ 状态加前缀 */
        fun buildLastMessage(draftText: String, latestMsg: String, groupAtType: Int, conversationType: Int): String {
            if (draftText.isNotBlank()) return "[草稿] $draftText"
            if (latestMsg.isBlank()) return ""
            val info = OpenIMMessageParser.parseMessage(latestMsg) ?: return OpenIMMessageParser.extractTextFallback(latestMsg)
            val me = OpenIMService.currentUserID()
            val text = OpenIMMessageParser.extractText(info, me)
            val isGroup = conversationType == 2 || conversationType == 3
            val body = if (isGroup && info.contentType < 1000 && info.sendID != me && info.senderNickname.isNotBlank()) {
                "${info.senderNickname}: $text"
            } else text
            return when (groupAtType) {
                1, 3 -> "[有人@我] $body"
                2 -> "[@所有人] $body"
                else -> body
            }
        }

        /** 会话时间：今天 HH:mm，昨天，本周星期几，今年 M/d，更早 yyyy/M/d */
        fun formatConversationTime(ms: Long): String {
            if (ms <= 0L) return ""
            val zone = TimeZone.currentSystemDefault()
            val t = Instant.fromEpochMilliseconds(ms).toLocalDateTime(zone)
            val today = Instant.fromEpochMilliseconds(currentTimeMillis()).toLocalDateTime(zone).date
            val days = t.date.daysUntil(today)
            return when {
                days <= 0 -> "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
                days == 1 -> "昨天"
                days < 7 -> listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")[t.dayOfWeek.ordinal]
                t.year == today.year -> "${t.monthNumber}/${t.dayOfMonth}"
                else -> "${t.year}/${t.monthNumber}/${t.dayOfMonth}"
            }
        }

        /** 搜索结果等处的消息时间，规则同会话列表 */
        fun formatTime(ms: Long): String = formatConversationTime(normalizeTimestampMs(ms))
    }
}
