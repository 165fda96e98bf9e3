/*
 * Stores the app's chat data through the SQLDelight-generated query object and converts between
 * model objects and table rows. Write methods flatten models into column values: JSON becomes
 * text, numbers become text or Long, and booleans become 1/0 or "1"/"0". Read methods rebuild the
 * models and fill null columns with fixed defaults. Most tables are scoped by a user id argument,
 * while robots, config, phones and conversation rows are not. A single instance comes from the
 * companion's init(driver), which must run before getInstance() and which also adds missing
 * columns and the broadcast table on its first call.
 */
package com.telravo.app.core.storage

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.example.paopao.db.PaopaoDatabaseQueries
import com.telravo.app.api.model.ChatConfig
import com.telravo.app.api.model.ChatFriend
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.ChatHis
import com.telravo.app.api.model.ChatMsg
import com.telravo.app.api.model.ChatPhone
import com.telravo.app.api.model.ChatRobot
import com.telravo.app.api.model.ChatTalk
import com.telravo.app.api.model.ConversationGroup
import com.telravo.app.api.model.MsgType
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.db.PaopaoDatabase
import com.telravo.app.features.notification.PollNotification
import com.telravo.app.features.notification.PollNotificationPayload
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 聊天数据库
 *
 * 封装 SQLDelight 生成的 PaopaoDatabaseQueries，提供各表的 CRUD 方法。
 */
class ChatDatabaseManager private constructor(
    private val database: PaopaoDatabase
) {
    /**
     * A getter rather than a stored field, so every access reads database.paopaoDatabaseQueries
     * again; every CRUD method below goes through it.
     */
    private val q: PaopaoDatabaseQueries get() = database.paopaoDatabaseQueries

    // ================================================================
    // ChatMsg CRUD
    // ================================================================

    fun insertMsg(msg: ChatMsg, userId: String) {
        // msgType from pushData takes precedence over the message's own type
        val msgType = msg.pushData?.jsonObject?.get("msgType")?.jsonPrimitive?.content ?: msg.msgType.value
        // The generated statement takes its values by position, so this argument order must match
        // its parameter list. Content and createTime are stored as text via toString, source as
        // text or null, and userId scopes the row to the owning account. Example: if pushData is
        // {"msgType":"X"}, "X" is stored even when msg.msgType differs.
        q.insertOrReplaceChatMsg(
            msg.chatId,
            msg.nickname,
            msg.portrait,
            msg.msgId,
            msgType,
            msg.content.toString(),
            msg.chatTalk.value,
            userId,
            msg.createTime.toString(),
            msg.source?.toString(),
            msg.groupId
        )
    }

    /**
     * Removes the rows for this chatId only within the given user's scope, so the same chatId
     * under another user is left in place.
     */
    fun deleteMsg(chatId: String, userId: String) {
        q.deleteChatMsg(chatId, userId)
    }

    /**
     * Returns every stored message for the user, rebuilt into ChatMsg objects in the order the
     * select yields them.
     */
    fun getAllMessages(userId: String): List<ChatMsg> {
        // The eighth column is the stored user id, discarded with _ because it only repeats the
        // query argument. createTime goes back from text to Long, and a null or unparsable value
        // becomes 0L; for example "1234" gives 1234L and "abc" gives 0L.
        return q.selectAllChatMsg(userId) { chatId, nickname, portrait, msgId, msgType, content, chatTalk, _, createTime, source, groupId ->
            ChatMsg(
                chatId,
                nickname.sanitize(),
                portrait.orEmpty(),
                msgId.orEmpty(),
                MsgType.fromValue(msgType),
                content.toJsonElement(),
                ChatTalk.fromValue(chatTalk),
                createTime?.toLongOrNull() ?: 0L,
                source?.toJsonElementOrNull(),
                groupId
            )
        }.executeAsList()
    }

    // ================================================================
    // ChatHis CRUD
    // ================================================================

    fun insertHis(his: ChatHis) {
        // Uses the same pushData override for msgType as insertMsg. Unlike insertMsg it takes no
        // separate user id argument; every value comes from the ChatHis object itself.
        q.insertOrReplaceChatHis(
            his.msgId,
            his.syncId,
            his.chatId,
            his.current,
            his.portrait,
            his.nickname,
            his.source?.toString(),
            his.pushData?.jsonObject?.get("msgType")?.jsonPrimitive?.content ?: his.msgType.value,
            his.content.toString(),
            his.chatTalk.value,
            his.createTime.toString(),
            his.status,
            his.badger,
            his.requestId,
            his.readStatus,
            his.readTime,
            his.readUserIds
        )
    }

    /**
     * Reads the history rows for one chat of one user and maps each column back into a ChatHis.
     */
    fun getHisByChatId(userId: String, chatId: String): List<ChatHis> {
        // The columns arrive as msgId, syncId, chatId, current, but the constructor takes msgId,
        // chatId, current, syncId, so the arguments are deliberately reordered below. A null
        // chatId becomes "", a null readStatus becomes "unread", and the other nullable text
        // columns become empty strings.
        return q.selectAllChatHis(userId, chatId) { msgId, syncId, hisChatId, current, portrait, nickname, source, msgType, content, chatTalk, createTime, status, badger, requestId, readStatus, readTime, readUserIds ->
            ChatHis(
                msgId,
                hisChatId ?: "",
                current,
                syncId,
                portrait.orEmpty(),
                nickname.sanitize(),
                source?.toJsonElementOrNull(),
                MsgType.fromValue(msgType),
                content.toJsonElement(),
                ChatTalk.fromValue(chatTalk),
                createTime?.toLongOrNull() ?: 0L,
                status.orEmpty(),
                badger.orEmpty(),
                requestId.orEmpty(),
                readStatus ?: "unread",
                readTime.orEmpty(),
                readUserIds.orEmpty()
            )
        }.executeAsList()
    }

    /**
     * Takes (chatId, userId), the reverse of getHisByChatId's (userId, chatId), so callers must
     * watch the argument order.
     */
    fun deleteHis(chatId: String, userId: String) {
        q.deleteChatHis(chatId, userId)
    }

    // ================================================================
    // ChatFriend CRUD
    // ================================================================

    fun insertFriend(friend: ChatFriend) {
        // Boolean flags are stored as 1L/0L integers and vipLevel is widened to Long. These match
        // the INTEGER columns that migrateChatFriendColumns adds, whose defaults (allowReceiveMsg
        // 1, the other flags 0) cover rows written before those columns existed.
        q.insertOrReplaceFriend(
            friend.userId,
            friend.groupId,
            friend.portrait,
            friend.nickname,
            friend.userNo,
            friend.remark,
            friend.gender,
            friend.intro,
            friend.top,
            friend.disturb,
            friend.black,
            friend.friendType,
            friend.friendSource,
            if (friend.isSystem) 1L else 0L,
            if (friend.allowReceiveMsg) 1L else 0L,
            friend.vipLevel.toLong(),
            if (friend.isVip) 1L else 0L,
            if (friend.vipExpired) 1L else 0L,
            friend.vipCurrentExp,
            friend.vipNextExp,
            if (friend.isPrettyNumber) 1L else 0L,
            friend.riskLevel,
            friend.current
        )
    }

    /**
     * Row conversion is left to mapChatFriend, and the lambda passes the 23 columns in select
     * order, which must stay aligned with that helper's parameter order.
     */
    fun getAllFriends(userId: String): List<ChatFriend> {
        return q.selectAllFriends(userId) { friendUserId, groupId, portrait, nickname, userNo, remark, gender, intro, top, disturb, black, friendType, friendSource, isSystem, allowReceiveMsg, vipLevel, isVip, vipExpired, vipCurrentExp, vipNextExp, isPrettyNumber, riskLevel, current ->
            mapChatFriend(
                friendUserId, groupId, portrait, nickname, userNo, remark, gender, intro, top, disturb, black,
                friendType, friendSource, isSystem, allowReceiveMsg, vipLevel, isVip, vipExpired, vipCurrentExp,
                vipNextExp, isPrettyNumber, riskLevel, current
            )
        }.executeAsList()
    }

    /** 群成员：chat_friend 中 groupId 为该群的行。 */
    fun getGroupMembers(groupId: String, userId: String): List<ChatFriend> =
        getAllFriends(userId).filter { it.groupId == groupId }

    /**
     * Looks up a single friend row by the (userId, current) pair.
     */
    fun getFriendById(userId: String, current: String): ChatFriend? {
        // An empty argument returns null without querying. executeAsOneOrNull returns null when no
        // row matches and throws if the query yields more than one.
        if (userId.isEmpty() || current.isEmpty()) return null
        // The last column is named cursorCurrent so it does not shadow the method's current
        // parameter; otherwise the mapping matches getAllFriends.
        return q.selectFriendById(userId, current) { friendUserId, groupId, portrait, nickname, userNo, remark, gender, intro, top, disturb, black, friendType, friendSource, isSystem, allowReceiveMsg, vipLevel, isVip, vipExpired, vipCurrentExp, vipNextExp, isPrettyNumber, riskLevel, cursorCurrent ->
            mapChatFriend(
                friendUserId, groupId, portrait, nickname, userNo, remark, gender, intro, top, disturb, black,
                friendType, friendSource, isSystem, allowReceiveMsg, vipLevel, isVip, vipExpired, vipCurrentExp,
                vipNextExp, isPrettyNumber, riskLevel, cursorCurrent
            )
        }.executeAsOneOrNull()
    }

    /**
     * Arguments are in the same (userId, current) order as getFriendById, so one pair addresses
     * both lookup and delete.
     */
    fun deleteFriend(userId: String, current: String) {
        q.deleteFriend(userId, current)
    }

    // ================================================================
    // ChatGroup CRUD
    // ================================================================

    fun insertGroup(group: ChatGroup) {
        // Named arguments bind each value to its parameter, so reordering these lines cannot shift
        // columns. The three booleans are stored as the text "1"/"0", unlike the integer flags on
        // the friend table, matching the TEXT columns added in the migration.
        q.insertOrReplaceGroup(
            groupId = group.groupId,
            groupName = group.groupName,
            groupNo = group.groupNo,
            openimGroupId = group.openimGroupId,
            portrait = group.portrait,
            notice = group.notice,
            noticeTop = group.noticeTop,
            configMember = group.configMember,
            configInvite = group.configInvite,
            configSpeak = group.configSpeak,
            configTitle = group.configTitle,
            configAudit = group.configAudit,
            configMedia = group.configMedia,
            configAssign = group.configAssign,
            configNickname = group.configNickname,
            configPacket = group.configPacket,
            configAmount = group.configAmount,
            configScan = group.configScan,
            configReceive = group.configReceive,
            configReceiveWhitelist = group.configReceiveWhitelist,
            privacyNo = group.privacyNo,
            privacyScan = group.privacyScan,
            privacyName = group.privacyName,
            canViewBusinessCard = group.canViewBusinessCard,
            configPacketDelay = group.configPacketDelay,
            configPacketDelayMinutes = group.configPacketDelayMinutes,
            configReward = group.configReward,
            configRewardAmount = group.configRewardAmount,
            configRewardUserNo = group.configRewardUserNo,
            configRecall = group.configRecall,
            current = group.current,
            memberTop = group.memberTop,
            memberDisturb = group.memberDisturb,
            memberType = group.memberType,
            memberSpeak = group.memberSpeak,
            memberWhite = group.memberWhite,
            memberRemark = group.memberRemark,
            memberSize = group.memberSize,
            memberTotal = group.memberTotal,
            maxMembers = group.maxMembers,
            ownerIsVip = if (group.ownerIsVip) "1" else "0",
            isPrettyNumber = if (group.isPrettyNumber) "1" else "0",
            isBanned = if (group.isBanned) "1" else "0",
            riskLevel = group.riskLevel
        )
    }

    /**
     * Null columns fall back as follows: canViewBusinessCard and configPacketDelayMinutes become
     * "N", configRecall becomes "0" when null or empty, maxMembers becomes 0L, and any other text
     * becomes "". A boolean is true only for exactly "1", so a stored "true" reads back as false.
     */
    fun getAllGroups(userId: String): List<ChatGroup> {
        // The lambda parameters bind by position to the select's columns (the insert's order);
        // reordering them here silently shifts values.
        return q.selectAllGroups(userId) { groupId, groupName, groupNo, openimGroupId, portrait, notice, noticeTop, configMember, configInvite, configSpeak, configTitle, configAudit, configMedia, configAssign, configNickname, configPacket, configAmount, configScan, configReceive, configReceiveWhitelist, privacyNo, privacyScan, privacyName, canViewBusinessCard2, configPacketDelay, configPacketDelayMinutes, configReward, configRewardAmount, configRewardUserNo, configRecall, current, memberTop, memberDisturb, memberType, memberSpeak, memberWhite, memberRemark, memberSize, memberTotal, maxMembers, ownerIsVip, isPrettyNumber, isBanned, riskLevel ->
            ChatGroup(
                groupId = groupId,
                groupName = groupName.orEmpty(),
                groupNo = groupNo.orEmpty(),
                openimGroupId = openimGroupId.orEmpty(),
                portrait = portrait.orEmpty(),
                notice = notice.orEmpty(),
                noticeTop = noticeTop.orEmpty(),
                configMember = configMember.orEmpty(),
                configInvite = configInvite.orEmpty(),
                configSpeak = configSpeak.orEmpty(),
                configTitle = configTitle.orEmpty(),
                configAudit = configAudit.orEmpty(),
                configMedia = configMedia.orEmpty(),
                configAssign = configAssign.orEmpty(),
                configNickname = configNickname.orEmpty(),
                configPacket = configPacket.orEmpty(),
                configAmount = configAmount.orEmpty(),
                configScan = configScan.orEmpty(),
                configReceive = configReceive.orEmpty(),
                configReceiveWhitelist = configReceiveWhitelist.orEmpty(),
                privacyNo = privacyNo.orEmpty(),
                privacyScan = privacyScan.orEmpty(),
                privacyName = privacyName.orEmpty(),
                canViewBusinessCard = canViewBusinessCard2 ?: "N",
                configPacketDelay = configPacketDelay.orEmpty(),
                configPacketDelayMinutes = configPacketDelayMinutes ?: "N",
                configReward = configReward.orEmpty(),
                configRewardAmount = configRewardAmount.orEmpty(),
                configRewardUserNo = configRewardUserNo.orEmpty(),
                configRecall = configRecall.orEmpty().ifEmpty { "0" },
                current = current,
                memberTop = memberTop.orEmpty(),
                memberDisturb = memberDisturb.orEmpty(),
                memberType = memberType.orEmpty(),
                memberSpeak = memberSpeak.orEmpty(),
                memberWhite = memberWhite.orEmpty(),
                memberRemark = memberRemark.orEmpty(),
                memberSize = memberSize.orEmpty(),
                memberTotal = memberTotal.orEmpty(),
                maxMembers = maxMembers ?: 0L,
                ownerIsVip = ownerIsVip == "1",
                isPrettyNumber = isPrettyNumber == "1",
                isBanned = isBanned == "1",
                riskLevel = riskLevel.orEmpty()
            )
        }.executeAsList()
    }

    /**
     * Finds a group by its openimGroupId column instead of groupId, within one user's scope.
     */
    fun getGroupByOpenIMId(openIMGroupId: String, userId: String): ChatGroup? {
        // An empty id or userId returns null without querying. More than one matching row makes
        // executeAsOneOrNull throw.
        if (openIMGroupId.isEmpty() || userId.isEmpty()) return null
        // This mapping repeats getAllGroups field for field, and getGroupById repeats it again. A
        // change to any default has to be made in all three copies, or the same row reads
        // differently depending on the lookup used.
        return q.selectGroupByOpenIMId(openIMGroupId, userId) { gid, groupName, groupNo, openimGroupId, portrait, notice, noticeTop, configMember, configInvite, configSpeak, configTitle, configAudit, configMedia, configAssign, configNickname, configPacket, configAmount, configScan, configReceive, configReceiveWhitelist, privacyNo, privacyScan, privacyName, canViewBusinessCard2, configPacketDelay, configPacketDelayMinutes, configReward, configRewardAmount, configRewardUserNo, configRecall, current, memberTop, memberDisturb, memberType, memberSpeak, memberWhite, memberRemark, memberSize, memberTotal, maxMembers, ownerIsVip, isPrettyNumber, isBanned, riskLevel ->
            ChatGroup(
                groupId = gid,
                groupName = groupName.orEmpty(),
                groupNo = groupNo.orEmpty(),
                openimGroupId = openimGroupId.orEmpty(),
                portrait = portrait.orEmpty(),
                notice = notice.orEmpty(),
                noticeTop = noticeTop.orEmpty(),
                configMember = configMember.orEmpty(),
                configInvite = configInvite.orEmpty(),
                configSpeak = configSpeak.orEmpty(),
                configTitle = configTitle.orEmpty(),
                configAudit = configAudit.orEmpty(),
                configMedia = configMedia.orEmpty(),
                configAssign = configAssign.orEmpty(),
                configNickname = configNickname.orEmpty(),
                configPacket = configPacket.orEmpty(),
                configAmount = configAmount.orEmpty(),
                configScan = configScan.orEmpty(),
                configReceive = configReceive.orEmpty(),
                configReceiveWhitelist = configReceiveWhitelist.orEmpty(),
                privacyNo = privacyNo.orEmpty(),
                privacyScan = privacyScan.orEmpty(),
                privacyName = privacyName.orEmpty(),
                canViewBusinessCard = canViewBusinessCard2 ?: "N",
                configPacketDelay = configPacketDelay.orEmpty(),
                configPacketDelayMinutes = configPacketDelayMinutes ?: "N",
                configReward = configReward.orEmpty(),
                configRewardAmount = configRewardAmount.orEmpty(),
                configRewardUserNo = configRewardUserNo.orEmpty(),
                configRecall = configRecall.orEmpty().ifEmpty { "0" },
                current = current,
                memberTop = memberTop.orEmpty(),
                memberDisturb = memberDisturb.orEmpty(),
                memberType = memberType.orEmpty(),
                memberSpeak = memberSpeak.orEmpty(),
                memberWhite = memberWhite.orEmpty(),
                memberRemark = memberRemark.orEmpty(),
                memberSize = memberSize.orEmpty(),
                memberTotal = memberTotal.orEmpty(),
                maxMembers = maxMembers ?: 0L,
                ownerIsVip = ownerIsVip == "1",
                isPrettyNumber = isPrettyNumber == "1",
                isBanned = isBanned == "1",
                riskLevel = riskLevel.orEmpty()
            )
        }.executeAsOneOrNull()
    }

    /**
     * Deletes the group row for this user only. Member rows stored in chat_friend under this
     * groupId are not touched here.
     */
    fun deleteGroup(groupId: String, userId: String) {
        q.deleteGroup(groupId, userId)
    }

    /**
     * Same guard and null/duplicate behaviour as getGroupByOpenIMId, but it matches on groupId.
     */
    fun getGroupById(groupId: String, userId: String): ChatGroup? {
        if (groupId.isEmpty() || userId.isEmpty()) return null
        // The first column is bound as gid; the mapping and its defaults are the same as in
        // getAllGroups.
        return q.selectGroupById(groupId, userId) { gid, groupName, groupNo, openimGroupId, portrait, notice, noticeTop, configMember, configInvite, configSpeak, configTitle, configAudit, configMedia, configAssign, configNickname, configPacket, configAmount, configScan, configReceive, configReceiveWhitelist, privacyNo, privacyScan, privacyName, canViewBusinessCard2, configPacketDelay, configPacketDelayMinutes, configReward, configRewardAmount, configRewardUserNo, configRecall, current, memberTop, memberDisturb, memberType, memberSpeak, memberWhite, memberRemark, memberSize, memberTotal, maxMembers, ownerIsVip, isPrettyNumber, isBanned, riskLevel ->
            ChatGroup(
                groupId = gid,
                groupName = groupName.orEmpty(),
                groupNo = groupNo.orEmpty(),
                openimGroupId = openimGroupId.orEmpty(),
                portrait = portrait.orEmpty(),
                notice = notice.orEmpty(),
                noticeTop = noticeTop.orEmpty(),
                configMember = configMember.orEmpty(),
                configInvite = configInvite.orEmpty(),
                configSpeak = configSpeak.orEmpty(),
                configTitle = configTitle.orEmpty(),
                configAudit = configAudit.orEmpty(),
                configMedia = configMedia.orEmpty(),
                configAssign = configAssign.orEmpty(),
                configNickname = configNickname.orEmpty(),
                configPacket = configPacket.orEmpty(),
                configAmount = configAmount.orEmpty(),
                configScan = configScan.orEmpty(),
                configReceive = configReceive.orEmpty(),
                configReceiveWhitelist = configReceiveWhitelist.orEmpty(),
                privacyNo = privacyNo.orEmpty(),
                privacyScan = privacyScan.orEmpty(),
                privacyName = privacyName.orEmpty(),
                canViewBusinessCard = canViewBusinessCard2 ?: "N",
                configPacketDelay = configPacketDelay.orEmpty(),
                configPacketDelayMinutes = configPacketDelayMinutes ?: "N",
                configReward = configReward.orEmpty(),
                configRewardAmount = configRewardAmount.orEmpty(),
                configRewardUserNo = configRewardUserNo.orEmpty(),
                configRecall = configRecall.orEmpty().ifEmpty { "0" },
                current = current,
                memberTop = memberTop.orEmpty(),
                memberDisturb = memberDisturb.orEmpty(),
                memberType = memberType.orEmpty(),
                memberSpeak = memberSpeak.orEmpty(),
                memberWhite = memberWhite.orEmpty(),
                memberRemark = memberRemark.orEmpty(),
                memberSize = memberSize.orEmpty(),
                memberTotal = memberTotal.orEmpty(),
                maxMembers = maxMembers ?: 0L,
                ownerIsVip = ownerIsVip == "1",
                isPrettyNumber = isPrettyNumber == "1",
                isBanned = isBanned == "1",
                riskLevel = riskLevel.orEmpty()
            )
        }.executeAsOneOrNull()
    }

    // ================================================================
    // ChatRobot CRUD
    // ================================================================

    fun insertRobot(robot: ChatRobot) {
        // Robots take no user id, so their rows are shared by every account on the device.
        // clearUserData removes them even when no user id is given.
        q.insertOrReplaceRobot(robot.robotId, robot.nickname, robot.portrait, robot.menu, robot.top, robot.disturb)
    }

    /**
     * Reads every robot row with no user filter.
     */
    fun getAllRobots(): List<ChatRobot> {
        // A null top or disturb becomes "N", a null portrait or menu becomes "", and the nickname
        // passes through sanitize().
        return q.selectAllRobots { robotId, nickname, portrait, menu, top, disturb ->
            ChatRobot(
                robotId = robotId,
                nickname = nickname.sanitize(),
                portrait = portrait.orEmpty(),
                menu = menu.orEmpty(),
                top = top ?: "N",
                disturb = disturb ?: "N"
            )
        }.executeAsList()
    }

    /**
     * Deletes by robotId alone, because the robot table has no user scope.
     */
    fun deleteRobot(robotId: String) {
        q.deleteRobot(robotId)
    }

    // ================================================================
    // ChatConfig CRUD
    // ================================================================

    fun upsertConfig(config: ChatConfig) {
        // No key or user id is passed. getConfig reads with executeAsOneOrNull, so this table is
        // expected to hold at most one row.
        q.insertOrReplaceConfig(config.audio, config.notice, config.personalizedPush)
    }

    /**
     * Returns null when no config row exists, which callers can tell apart from a stored row whose
     * columns were null.
     */
    fun getConfig(): ChatConfig? {
        // Each null column defaults to "Y", so a row holding only nulls reads as everything
        // enabled.
        return q.selectConfig { audio, notice, personalizedPush ->
            ChatConfig(
                audio = audio ?: "Y",
                notice = notice ?: "Y",
                personalizedPush = personalizedPush ?: "Y"
            )
        }.executeAsOneOrNull()
    }

    // ================================================================
    // ChatPhone CRUD
    // ================================================================

    fun upsertPhone(phone: ChatPhone) {
        // Phone rows take no user id, and clearUserData does not delete them.
        q.insertOrReplacePhone(phone.phone, phone.token)
    }

    /**
     * Returns every stored phone with its token.
     */
    fun getAllPhones(): List<ChatPhone> {
        // A null token becomes "", so the returned ChatPhone never carries a null token.
        return q.selectAllPhones { phone, token ->
            ChatPhone(phone, token ?: "")
        }.executeAsList()
    }

    /**
     * Deletes by the phone value alone.
     */
    fun deletePhone(phone: String) {
        q.deletePhone(phone)
    }

    // ================================================================
    // ConversationGroup CRUD
    // ================================================================

    fun upsertConvGroup(group: ConversationGroup) {
        // sortOrder is widened from Int to Long for storage. Because it was an Int going in,
        // toInt() on read restores it exactly.
        q.insertOrReplaceConvGroup(group.groupId, group.groupName, group.sortOrder.toLong(), group.createTime, group.current)
    }

    /**
     * Returns every conversation group stored for the user.
     */
    fun getAllConvGroups(userId: String): List<ConversationGroup> {
        // The columns arrive as groupId, groupName, sortOrder, createTime, current, and named
        // constructor arguments reorder them safely. A null sortOrder becomes 0 and a null
        // createTime becomes "".
        return q.selectAllConvGroups(userId) { groupId, groupName, sortOrder, createTime, current ->
            ConversationGroup(
                groupId = groupId,
                current = current,
                groupName = groupName.orEmpty(),
                sortOrder = sortOrder?.toInt() ?: 0,
                createTime = createTime.orEmpty()
            )
        }.executeAsList()
    }

    /**
     * Deletes the conversation group for this user only.
     */
    fun deleteConvGroup(groupId: String, userId: String) {
        q.deleteConvGroup(groupId, userId)
    }

    // ================================================================
    // Pin Status
    // ================================================================

    fun updatePinStatus(conversationID: String, isPinned: Boolean) {
        // Pin flags share their rows with the conversation snapshots, so pinning a conversation
        // that has no row yet must create one first.
        val pinnedInt = if (isPinned) 1L else 0L
        // With no row present, a placeholder is inserted with empty name, face and latest message,
        // zero time, the requested pin flag and the current time. Example: pinning an unseen "c1"
        // inserts that row with pinned 1, and the update below writes 1 again.
        if (getPinStatus(conversationID) == null) {
            q.insertOrReplaceConversation(
                conversationID,
                "",
                "",
                "",
                0L,
                0L,
                pinnedInt,
                currentTimeMillis()
            )
        }
        // Runs in both branches. For an existing row it changes only the pin column, so the stored
        // name, face and latest message stay as they were.
        q.updatePinStatus(pinnedInt, conversationID)
    }

    /**
     * Returns null when the conversation has no row, which lets callers tell an unknown
     * conversation apart from an unpinned one.
     */
    fun getPinStatus(conversationID: String): Boolean? {
        // Only the seventh column is read. Any non-zero value counts as pinned, so 2 reads as
        // true.
        return q.selectConversationById(conversationID) { _, _, _, _, _, _, isPinned, _ ->
            isPinned != 0L
        }.executeAsOneOrNull()
    }

    // ================================================================
    // Conversation Snapshot
    // ================================================================

    data class ConversationSnapshot(
        val conversationID: String,
        val showName: String,
        val faceURL: String,
        val latestMsg: String,
        val latestMsgSendTime: Long,
        val isPinned: Boolean
    )

    /**
     * Stores or overwrites the display snapshot of one conversation and keeps its pin flag.
     */
    fun saveConversationSnapshot(
        conversationID: String,
        showName: String,
        faceURL: String,
        latestMsg: String,
        latestMsgSendTime: Long
    ) {
        /**
         * The insert below writes the whole row, so the existing pin flag is read first. Without
         * this step, saving a snapshot would unpin a pinned conversation. A missing row counts as
         * unpinned.
         */
        val currentPinned = getPinStatus(conversationID) ?: false
        val pinnedInt = if (currentPinned) 1L else 0L
        /**
         * The sixth column is always written as 0L here, as in the pin placeholder, and the last
         * column receives the time of this write.
         */
        q.insertOrReplaceConversation(
            conversationID,
            showName,
            faceURL,
            latestMsg,
            latestMsgSendTime,
            0L,
            pinnedInt,
            currentTimeMillis()
        )
    }

    /**
     * Loads every conversation row, with no user filter, into a map keyed by conversationID.
     */
    fun loadAllConversationSnapshots(): Map<String, ConversationSnapshot> {
        // The sixth and eighth columns are ignored. If two rows ever shared a conversationID,
        // associateBy would keep the later one.
        return q.selectAllConversations { conversationID, showName, faceURL, latestMsg, latestMsgSendTime, _, isPinned, _ ->
            ConversationSnapshot(
                conversationID = conversationID,
                showName = showName,
                faceURL = faceURL,
                latestMsg = latestMsg,
                latestMsgSendTime = latestMsgSendTime,
                isPinned = isPinned != 0L
            )
        }.executeAsList().associateBy { it.conversationID }
    }

    /**
     * Removing the snapshot also removes its pin flag, because both live in the same row.
     */
    fun deleteConversationSnapshot(conversationID: String) {
        q.deleteConversation(conversationID)
    }

    /**
     * Clears every conversation row, for all users, pin flags included.
     */
    fun deleteAllConversationSnapshots() {
        q.deleteAllConversations()
    }

    // ================================================================
    // Clear All Data
    // ================================================================

    fun clearUserData(userId: String) {
        // All deletes commit together. An exception thrown inside the block rolls back the whole
        // transaction, so no partial wipe is left behind.
        database.transaction {
            // An empty userId skips the per-user tables but still clears the shared tables below.
            // Conversation rows and phone rows are not deleted by this method.
            if (userId.isNotEmpty()) {
                q.deleteAllChatMsgByUser(userId)
                q.deleteAllChatHisByUser(userId)
                q.deleteAllFriendsByUser(userId)
                q.deleteAllGroupsByUser(userId)
                q.deleteAllConvGroupsByUser(userId)
                q.deleteAllBroadcastsByUser(userId)
            }
            // These four deletes run whatever userId is given, so robots, config, cache and drafts
            // are cleared for every account.
            q.deleteAllRobots()
            q.deleteAllConfig()
            q.deleteAllCache()
            q.deleteAllDrafts()
        }
    }

    // ================================================================
    // SystemBroadcast CRUD
    // ================================================================

    fun insertBroadcast(
        id: String,
        title: String,
        subtitle: String,
        cover: String,
        detailUrl: String,
        createdAt: String,
        receiveTime: Long,
        current: String
    ) {
        // The SystemBroadcast table created in the migration has the primary key (id, current), so
        // the same id received by two users is stored as two separate rows.
        q.insertOrReplaceBroadcast(id, title, subtitle, cover, detailUrl, createdAt, receiveTime, current)
    }

    /**
     * Rebuilds one user's broadcasts as PollNotification objects.
     */
    fun loadAllBroadcasts(current: String): List<PollNotification> {
        // This query is used without a mapper lambda, so it yields the generated row type, whose
        // snake_case properties mirror the table columns. Each notification gets 0L and the fixed
        // "system_broadcast" type at both levels, and receive_time is not carried over.
        return q.selectAllBroadcasts(current).executeAsList().map { row ->
            PollNotification(
                0L,
                "system_broadcast",
                PollNotificationPayload(
                    "system_broadcast",
                    row.id,
                    row.title,
                    row.subtitle,
                    row.cover,
                    row.detail_url
                ),
                row.created_at
            )
        }
    }

    /**
     * Deletes by both key columns, so the same broadcast id stays in place for other users.
     */
    fun deleteBroadcast(id: String, current: String) {
        q.deleteBroadcastById(id, current)
    }

    // ================================================================
    // Singleton Companion
    // ================================================================

    companion object {
        /**
         * Holds the single manager. It stays null until the first init call and is never reset in
         * this code.
         */
        private var instance: ChatDatabaseManager? = null

        /**
         * Creates the manager on the first call and returns that same instance on every later
         * call.
         */
        fun init(driver: SqlDriver): ChatDatabaseManager {
            // On later calls this branch is skipped, so a different driver passed then is ignored
            // and no migration runs again.
            if (instance == null) {
                instance = ChatDatabaseManager(PaopaoDatabase.invoke(driver))
                // Adds any missing columns and the broadcast table once per process, right after
                // the database wrapper is built.
                migrateChatFriendColumns(driver)
            }
            // The branch above has just ensured instance is non-null, so the !! cannot fail here.
            return instance!!
        }

        /**
         * Brings older tables up to date one column at a time. Each call adds its column only if
         * it is absent, so running this on an up-to-date database changes nothing.
         */
        private fun migrateChatFriendColumns(driver: SqlDriver) {
            safeAddColumn(driver, "chat_friend", "isSystem", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "allowReceiveMsg", "INTEGER NOT NULL DEFAULT 1")
            safeAddColumn(driver, "chat_friend", "vipLevel", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "isVip", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "vipExpired", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "vipCurrentExp", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "vipNextExp", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "isPrettyNumber", "INTEGER NOT NULL DEFAULT 0")
            safeAddColumn(driver, "chat_friend", "riskLevel", "TEXT DEFAULT ''")
            safeAddColumn(driver, "chat_group", "configPacketDelayMinutes", "TEXT DEFAULT ''")
            safeAddColumn(driver, "chat_group", "openimGroupId", "TEXT DEFAULT ''")
            safeAddColumn(driver, "chat_group", "maxMembers", "INTEGER DEFAULT 0")
            safeAddColumn(driver, "chat_group", "ownerIsVip", "TEXT DEFAULT '0'")
            safeAddColumn(driver, "chat_group", "isPrettyNumber", "TEXT DEFAULT '0'")
            safeAddColumn(driver, "chat_group", "isBanned", "TEXT DEFAULT '0'")
            safeAddColumn(driver, "chat_group", "configReceiveWhitelist", "TEXT DEFAULT 'N'")
            safeAddColumn(driver, "chat_group", "riskLevel", "TEXT DEFAULT ''")
            // SystemBroadcast table; a no-op if it already exists
            try {
                // IF NOT EXISTS leaves an existing table and its rows untouched. Any exception is
                // swallowed, so init returns normally even if the statement fails.
                driver.execute(null, """
                    CREATE TABLE IF NOT EXISTS SystemBroadcast (
                        id           TEXT NOT NULL,
                        title        TEXT NOT NULL DEFAULT '',
                        subtitle     TEXT NOT NULL DEFAULT '',
                        cover        TEXT NOT NULL DEFAULT '',
                        detail_url   TEXT NOT NULL DEFAULT '',
                        created_at   TEXT NOT NULL DEFAULT '',
                        receive_time INTEGER NOT NULL DEFAULT 0,
                        current      TEXT NOT NULL,
                        PRIMARY KEY (id, current)
                    )
                """.trimIndent(), 0)
            } catch (_: Exception) {}
        }

        // Adds the column only if PRAGMA table_info does not list it yet
        private fun safeAddColumn(driver: SqlDriver, table: String, column: String, type: String) {
            // Any failure, such as a missing table, is swallowed, and the schema is then left
            // unchanged.
            try {
                val exists = driver.executeQuery(null, "PRAGMA table_info($table)",
                    mapper = { cursor ->
                        var found = false
                        while (cursor.next().let { it is QueryResult.Value && it.value }) {
                            // An exact string comparison. For example, on an older chat_friend
                            // without isVip no row matches, found stays false, and the ALTER below
                            // adds the column with default 0 for existing rows.
                            if (cursor.getString(1) == column) { found = true; break }
                        }
                        QueryResult.Value(found)
                    }, parameters = 0)
                // Alters the table only when the query returned a definite false, so an unexpected
                // result leaves the table as it is.
                if (exists is QueryResult.Value && !exists.value) {
                    driver.execute(null, "ALTER TABLE $table ADD COLUMN $column $type", 0)
                }
            } catch (_: Exception) {}
        }

        fun getInstance(): ChatDatabaseManager {
            // Throws IllegalStateException until init(driver) has run once, so init must come
            // before any call here.
            return instance ?: throw IllegalStateException("ChatDatabaseManager not initialized. Call init(driver) first.")
        }
    }
}
