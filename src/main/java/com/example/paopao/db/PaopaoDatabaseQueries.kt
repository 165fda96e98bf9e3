/*
 * Gives typed reads and writes over twelve tables through one SqlDriver: drafts, conversation
 * summaries, a key-value cache, chat messages and history, friends, groups, robots, config,
 * phones, conversation groups and broadcasts. Each read returns a Query that runs its SQL only
 * when executed and maps each cursor row by column position, either through a caller's lambda or
 * into the matching row class. Each write runs one statement and then calls notifyQueries with the
 * touched table name, the same name the read queries use to register their listeners, so observers
 * re-run after a change. Six tables are read and bulk-deleted by a current value, and the others
 * are read whole or by key.
 */
package com.example.paopao.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transactions and notifyQueries from TransacterImpl, and both work through the driver
 * passed here. When notifyQueries runs inside a transaction, the table names are held until the
 * transaction ends instead of reaching listeners per statement. The identifier given to it lets
 * repeated writes of the same statement in one transaction register their tables only once.
 */
public class PaopaoDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every draft, newest updated_at first, and passes each row's three columns to mapper in
   * SELECT order. All three are read with !!, so a NULL in any of them throws NullPointerException
   * during mapping. The Query listens on DraftEntity, so insertOrReplaceDraft, deleteDraft and
   * deleteAllDrafts all notify it.
   */
  public fun <T : Any> selectAllDrafts(mapper: (
    conversation_id: String,
    draft_text: String,
    updated_at: Long,
  ) -> T): Query<T> = Query(616691855, arrayOf("DraftEntity"), driver, "PaopaoDatabase.sq",
      "selectAllDrafts", """SELECT DraftEntity.conversation_id, DraftEntity.draft_text, DraftEntity.updated_at FROM DraftEntity ORDER BY updated_at DESC""") {
      // The cursor indexes 0 to 2 follow the column order of the SELECT text above. If the
      // selected columns are reordered, these indexes and the mapper parameters must change
      // together.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Builds DraftEntity values in the mapper's argument order. Rows with equal updated_at come back
   * in no defined order, because the SQL sorts on that one column.
   */
  public fun selectAllDrafts(): Query<DraftEntity> = selectAllDrafts { conversation_id,
      draft_text, updated_at ->
    DraftEntity(
      conversation_id,
      draft_text,
      updated_at
    )
  }

  /**
   * Matches drafts whose conversation_id equals the argument. SelectDraftByConversationIdQuery
   * stores the argument and binds it on each execution, so a given Query object re-reads the same
   * id every time. The SQL itself does not limit the result to one row, and no match gives an
   * empty result.
   */
  public fun <T : Any> selectDraftByConversationId(conversation_id: String, mapper: (
    conversation_id: String,
    draft_text: String,
    updated_at: Long,
  ) -> T): Query<T> = SelectDraftByConversationIdQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * The lambda names its first parameter conversation_id_ so that it does not shadow the outer
   * argument. The value comes from the row, and under the WHERE clause it equals the argument for
   * every match.
   */
  public fun selectDraftByConversationId(conversation_id: String): Query<DraftEntity> =
      selectDraftByConversationId(conversation_id) { conversation_id_, draft_text, updated_at ->
    DraftEntity(
      conversation_id_,
      draft_text,
      updated_at
    )
  }

  /**
   * Orders pinned rows before unpinned rows, then newer latest_msg_time first within each group.
   * For example, (pin 1, time 5), (pin 0, time 9) and (pin 1, time 7) come back as (1,7), (1,5),
   * (0,9). All eight columns are read with !!, so any NULL throws during mapping.
   */
  public fun <T : Any> selectAllConversations(mapper: (
    conversation_id: String,
    show_name: String,
    face_url: String,
    latest_msg: String,
    latest_msg_time: Long,
    unread_count: Long,
    is_pinned: Long,
    sync_time: Long,
  ) -> T): Query<T> = Query(-2137105389, arrayOf("ConversationCache"), driver, "PaopaoDatabase.sq",
      "selectAllConversations", """SELECT ConversationCache.conversation_id, ConversationCache.show_name, ConversationCache.face_url, ConversationCache.latest_msg, ConversationCache.latest_msg_time, ConversationCache.unread_count, ConversationCache.is_pinned, ConversationCache.sync_time FROM ConversationCache ORDER BY is_pinned DESC, latest_msg_time DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Maps each row into ConversationCache with the eight values in SELECT order. unread_count and
   * is_pinned stay raw Long values, so the reader of the row decides how to interpret them.
   */
  public fun selectAllConversations(): Query<ConversationCache> = selectAllConversations {
      conversation_id, show_name, face_url, latest_msg, latest_msg_time, unread_count, is_pinned,
      sync_time ->
    ConversationCache(
      conversation_id,
      show_name,
      face_url,
      latest_msg,
      latest_msg_time,
      unread_count,
      is_pinned,
      sync_time
    )
  }

  /**
   * Reads the same eight columns as selectAllConversations, but filters by conversation_id and has
   * no ORDER BY. It goes through SelectConversationByIdQuery, which binds the id as its only
   * parameter and listens on ConversationCache, just as the full list does.
   */
  public fun <T : Any> selectConversationById(conversation_id: String, mapper: (
    conversation_id: String,
    show_name: String,
    face_url: String,
    latest_msg: String,
    latest_msg_time: Long,
    unread_count: Long,
    is_pinned: Long,
    sync_time: Long,
  ) -> T): Query<T> = SelectConversationByIdQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The trailing underscore on conversation_id_ only avoids shadowing the argument. Every
   * ConversationCache write notifies this query, including updateUnreadCount and updatePinStatus,
   * even when the write touched a different id.
   */
  public fun selectConversationById(conversation_id: String): Query<ConversationCache> =
      selectConversationById(conversation_id) { conversation_id_, show_name, face_url, latest_msg,
      latest_msg_time, unread_count, is_pinned, sync_time ->
    ConversationCache(
      conversation_id_,
      show_name,
      face_url,
      latest_msg,
      latest_msg_time,
      unread_count,
      is_pinned,
      sync_time
    )
  }

  /**
   * Reads KeyValueCache rows whose cache_key equals the argument. cache_value is returned exactly
   * as stored, with no parsing. All three columns are read with !!, so a NULL in any of them
   * throws during mapping.
   */
  public fun <T : Any> selectCacheByKey(cache_key: String, mapper: (
    cache_key: String,
    cache_value: String,
    updated_at: Long,
  ) -> T): Query<T> = SelectCacheByKeyQuery(cache_key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Wraps each row in KeyValueCache. A missing key gives an empty result, not an error, so the
   * caller picks an accessor such as executeAsOneOrNull to handle absence.
   */
  public fun selectCacheByKey(cache_key: String): Query<KeyValueCache> = selectCacheByKey(cache_key)
      { cache_key_, cache_value, updated_at ->
    KeyValueCache(
      cache_key_,
      cache_value,
      updated_at
    )
  }

  /**
   * Reads every chat_msg row for the given current, in ascending createTime order. SQLite places
   * NULL values first in ascending order, so rows with no createTime lead the list. Only chatId at
   * index 0 and current at index 7 use !!, matching the two non-null mapper parameters. The other
   * nine columns pass NULL through as null.
   */
  public fun <T : Any> selectAllChatMsg(current: String, mapper: (
    chatId: String,
    nickname: String?,
    portrait: String?,
    msgId: String?,
    msgType: String?,
    content: String?,
    chatTalk: String?,
    current: String,
    createTime: String?,
    source: String?,
    groupId: String?,
  ) -> T): Query<T> = SelectAllChatMsgQuery(current) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)
    )
  }

  /**
   * Builds Chat_msg positionally. current_ carries the row's current column, which equals the
   * filter argument for every returned row.
   */
  public fun selectAllChatMsg(current: String): Query<Chat_msg> = selectAllChatMsg(current) {
      chatId, nickname, portrait, msgId, msgType, content, chatTalk, current_, createTime, source,
      groupId ->
    Chat_msg(
      chatId,
      nickname,
      portrait,
      msgId,
      msgType,
      content,
      chatTalk,
      current_,
      createTime,
      source,
      groupId
    )
  }

  /**
   * Reads history for one current and chatId, oldest createTime first, with NULL createTime rows
   * first. Because chatId is nullable, SelectAllChatHisQuery switches the comparison. For chatId
   * "c1" the SQL reads chatId = ?. For null it reads chatId IS ? with NULL bound, so rows whose
   * chatId is NULL match; a plain = NULL would match no rows. Only msgId and current are read with
   * !!.
   */
  public fun <T : Any> selectAllChatHis(current: String, chatId: String?, mapper: (
    msgId: String,
    syncId: String?,
    chatId: String?,
    current: String,
    portrait: String?,
    nickname: String?,
    source: String?,
    msgType: String?,
    content: String?,
    chatTalk: String?,
    createTime: String?,
    status: String?,
    badger: String?,
    requestId: String?,
    readStatus: String?,
    readTime: String?,
    readUserIds: String?,
  ) -> T): Query<T> = SelectAllChatHisQuery(current, chatId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)
    )
  }

  /**
   * Builds Chat_his from the seventeen values in SELECT order. chatId_ and current_ are renamed
   * only so they do not shadow the function arguments of the same names.
   */
  public fun selectAllChatHis(current: String, chatId: String?): Query<Chat_his> =
      selectAllChatHis(current, chatId) { msgId, syncId, chatId_, current_, portrait, nickname,
      source, msgType, content, chatTalk, createTime, status, badger, requestId, readStatus,
      readTime, readUserIds ->
    Chat_his(
      msgId,
      syncId,
      chatId_,
      current_,
      portrait,
      nickname,
      source,
      msgType,
      content,
      chatTalk,
      createTime,
      status,
      badger,
      requestId,
      readStatus,
      readTime,
      readUserIds
    )
  }

  /**
   * Reads every chat_friend row for current. There is no ORDER BY, so rows come back in whatever
   * order SQLite yields. userId at index 0, the eight Long columns at indexes 13 to 20, and
   * current at index 22 are read with !!, so a NULL in any of them throws NullPointerException
   * during mapping. The remaining text columns may be null.
   */
  public fun <T : Any> selectAllFriends(current: String, mapper: (
    userId: String,
    groupId: String?,
    portrait: String?,
    nickname: String?,
    userNo: String?,
    remark: String?,
    gender: String?,
    intro: String?,
    top: String?,
    disturb: String?,
    black: String?,
    friendType: String?,
    friendSource: String?,
    isSystem: Long,
    allowReceiveMsg: Long,
    vipLevel: Long,
    isVip: Long,
    vipExpired: Long,
    vipCurrentExp: Long,
    vipNextExp: Long,
    isPrettyNumber: Long,
    riskLevel: String?,
    current: String,
  ) -> T): Query<T> = SelectAllFriendsQuery(current) { cursor ->
    mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getString(11),
        cursor.getString(12),
        cursor.getLong(13)!!,
        cursor.getLong(14)!!,
        cursor.getLong(15)!!,
        cursor.getLong(16)!!,
        cursor.getLong(17)!!,
        cursor.getLong(18)!!,
        cursor.getLong(19)!!,
        cursor.getLong(20)!!,
        cursor.getString(21),
        cursor.getString(22)!!
    )
  }

  /**
   * Builds Chat_friend positionally. The 23 lambda parameters must stay in the order of both the
   * SELECT list and the constructor. Many of them share the type String?, so a swapped pair still
   * compiles and quietly moves values between fields.
   */
  public fun selectAllFriends(current: String): Query<Chat_friend> = selectAllFriends(current) {
      userId, groupId, portrait, nickname, userNo, remark, gender, intro, top, disturb, black,
      friendType, friendSource, isSystem, allowReceiveMsg, vipLevel, isVip, vipExpired,
      vipCurrentExp, vipNextExp, isPrettyNumber, riskLevel, current_ ->
    Chat_friend(
      userId,
      groupId,
      portrait,
      nickname,
      userNo,
      remark,
      gender,
      intro,
      top,
      disturb,
      black,
      friendType,
      friendSource,
      isSystem,
      allowReceiveMsg,
      vipLevel,
      isVip,
      vipExpired,
      vipCurrentExp,
      vipNextExp,
      isPrettyNumber,
      riskLevel,
      current_
    )
  }

  /**
   * Uses the same columns and mapping as selectAllFriends, narrowed by both userId and current.
   * The two arguments are bound at positions 0 and 1 in that order, matching WHERE userId = ? AND
   * current = ?.
   */
  public fun <T : Any> selectFriendById(userId: String, current: String, mapper: (
    userId: String,
    groupId: String?,
    portrait: String?,
    nickname: String?,
    userNo: String?,
    remark: String?,
    gender: String?,
    intro: String?,
    top: String?,
    disturb: String?,
    black: String?,
    friendType: String?,
    friendSource: String?,
    isSystem: Long,
    allowReceiveMsg: Long,
    vipLevel: Long,
    isVip: Long,
    vipExpired: Long,
    vipCurrentExp: Long,
    vipNextExp: Long,
    isPrettyNumber: Long,
    riskLevel: String?,
    current: String,
  ) -> T): Query<T> = SelectFriendByIdQuery(userId, current) { cursor ->
    mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getString(11),
        cursor.getString(12),
        cursor.getLong(13)!!,
        cursor.getLong(14)!!,
        cursor.getLong(15)!!,
        cursor.getLong(16)!!,
        cursor.getLong(17)!!,
        cursor.getLong(18)!!,
        cursor.getLong(19)!!,
        cursor.getLong(20)!!,
        cursor.getString(21),
        cursor.getString(22)!!
    )
  }

  /**
   * Returns Chat_friend rows. A row with a matching userId but a different current value is
   * excluded, because both values must match.
   */
  public fun selectFriendById(userId: String, current: String): Query<Chat_friend> =
      selectFriendById(userId, current) { userId_, groupId, portrait, nickname, userNo, remark,
      gender, intro, top, disturb, black, friendType, friendSource, isSystem, allowReceiveMsg,
      vipLevel, isVip, vipExpired, vipCurrentExp, vipNextExp, isPrettyNumber, riskLevel,
      current_ ->
    Chat_friend(
      userId_,
      groupId,
      portrait,
      nickname,
      userNo,
      remark,
      gender,
      intro,
      top,
      disturb,
      black,
      friendType,
      friendSource,
      isSystem,
      allowReceiveMsg,
      vipLevel,
      isVip,
      vipExpired,
      vipCurrentExp,
      vipNextExp,
      isPrettyNumber,
      riskLevel,
      current_
    )
  }

  /**
   * Reads all chat_group rows for current, with no ORDER BY. Every column is text except
   * maxMembers at index 39, which is read with getLong and no !!, so a NULL stays null. Only
   * groupId at 0 and current at 30 are forced non-null. Because current sits mid-list, its index
   * shifts if columns are added before it, and this mapper, the SELECT and the insert binds would
   * all need to change.
   */
  public fun <T : Any> selectAllGroups(current: String, mapper: (
    groupId: String,
    groupName: String?,
    groupNo: String?,
    openimGroupId: String?,
    portrait: String?,
    notice: String?,
    noticeTop: String?,
    configMember: String?,
    configInvite: String?,
    configSpeak: String?,
    configTitle: String?,
    configAudit: String?,
    configMedia: String?,
    configAssign: String?,
    configNickname: String?,
    configPacket: String?,
    configAmount: String?,
    configScan: String?,
    configReceive: String?,
    configReceiveWhitelist: String?,
    privacyNo: String?,
    privacyScan: String?,
    privacyName: String?,
    canViewBusinessCard: String?,
    configPacketDelay: String?,
    configPacketDelayMinutes: String?,
    configReward: String?,
    configRewardAmount: String?,
    configRewardUserNo: String?,
    configRecall: String?,
    current: String,
    memberTop: String?,
    memberDisturb: String?,
    memberType: String?,
    memberSpeak: String?,
    memberWhite: String?,
    memberRemark: String?,
    memberSize: String?,
    memberTotal: String?,
    maxMembers: Long?,
    ownerIsVip: String?,
    isPrettyNumber: String?,
    isBanned: String?,
    riskLevel: String?,
  ) -> T): Query<T> = SelectAllGroupsQuery(current) { cursor ->
    mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getString(15),
        cursor.getString(16),
        cursor.getString(17),
        cursor.getString(18),
        cursor.getString(19),
        cursor.getString(20),
        cursor.getString(21),
        cursor.getString(22),
        cursor.getString(23),
        cursor.getString(24),
        cursor.getString(25),
        cursor.getString(26),
        cursor.getString(27),
        cursor.getString(28),
        cursor.getString(29),
        cursor.getString(30)!!,
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getLong(39),
        cursor.getString(40),
        cursor.getString(41),
        cursor.getString(42),
        cursor.getString(43)
    )
  }

  /**
   * Builds Chat_group from the 44 values. Almost all of them are String?, so a misplaced lambda
   * parameter still compiles and quietly moves values between fields.
   */
  public fun selectAllGroups(current: String): Query<Chat_group> = selectAllGroups(current) {
      groupId, groupName, groupNo, openimGroupId, portrait, notice, noticeTop, configMember,
      configInvite, configSpeak, configTitle, configAudit, configMedia, configAssign,
      configNickname, configPacket, configAmount, configScan, configReceive,
      configReceiveWhitelist, privacyNo, privacyScan, privacyName, canViewBusinessCard,
      configPacketDelay, configPacketDelayMinutes, configReward, configRewardAmount,
      configRewardUserNo, configRecall, current_, memberTop, memberDisturb, memberType,
      memberSpeak, memberWhite, memberRemark, memberSize, memberTotal, maxMembers, ownerIsVip,
      isPrettyNumber, isBanned, riskLevel ->
    Chat_group(
      groupId,
      groupName,
      groupNo,
      openimGroupId,
      portrait,
      notice,
      noticeTop,
      configMember,
      configInvite,
      configSpeak,
      configTitle,
      configAudit,
      configMedia,
      configAssign,
      configNickname,
      configPacket,
      configAmount,
      configScan,
      configReceive,
      configReceiveWhitelist,
      privacyNo,
      privacyScan,
      privacyName,
      canViewBusinessCard,
      configPacketDelay,
      configPacketDelayMinutes,
      configReward,
      configRewardAmount,
      configRewardUserNo,
      configRecall,
      current_,
      memberTop,
      memberDisturb,
      memberType,
      memberSpeak,
      memberWhite,
      memberRemark,
      memberSize,
      memberTotal,
      maxMembers,
      ownerIsVip,
      isPrettyNumber,
      isBanned,
      riskLevel
    )
  }

  /**
   * Uses the same 44-column mapping as selectAllGroups, filtered by groupId and current and bound
   * in that order. This mapper lambda is repeated in selectAllGroups, selectGroupById and
   * selectGroupByOpenIMId, so a column change must be made in all three.
   */
  public fun <T : Any> selectGroupById(groupId: String, current: String, mapper: (
    groupId: String,
    groupName: String?,
    groupNo: String?,
    openimGroupId: String?,
    portrait: String?,
    notice: String?,
    noticeTop: String?,
    configMember: String?,
    configInvite: String?,
    configSpeak: String?,
    configTitle: String?,
    configAudit: String?,
    configMedia: String?,
    configAssign: String?,
    configNickname: String?,
    configPacket: String?,
    configAmount: String?,
    configScan: String?,
    configReceive: String?,
    configReceiveWhitelist: String?,
    privacyNo: String?,
    privacyScan: String?,
    privacyName: String?,
    canViewBusinessCard: String?,
    configPacketDelay: String?,
    configPacketDelayMinutes: String?,
    configReward: String?,
    configRewardAmount: String?,
    configRewardUserNo: String?,
    configRecall: String?,
    current: String,
    memberTop: String?,
    memberDisturb: String?,
    memberType: String?,
    memberSpeak: String?,
    memberWhite: String?,
    memberRemark: String?,
    memberSize: String?,
    memberTotal: String?,
    maxMembers: Long?,
    ownerIsVip: String?,
    isPrettyNumber: String?,
    isBanned: String?,
    riskLevel: String?,
  ) -> T): Query<T> = SelectGroupByIdQuery(groupId, current) { cursor ->
    mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getString(15),
        cursor.getString(16),
        cursor.getString(17),
        cursor.getString(18),
        cursor.getString(19),
        cursor.getString(20),
        cursor.getString(21),
        cursor.getString(22),
        cursor.getString(23),
        cursor.getString(24),
        cursor.getString(25),
        cursor.getString(26),
        cursor.getString(27),
        cursor.getString(28),
        cursor.getString(29),
        cursor.getString(30)!!,
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getLong(39),
        cursor.getString(40),
        cursor.getString(41),
        cursor.getString(42),
        cursor.getString(43)
    )
  }

  /**
   * groupId_ is the row's groupId, equal to the argument for each match. It is renamed only to
   * avoid shadowing.
   */
  public fun selectGroupById(groupId: String, current: String): Query<Chat_group> =
      selectGroupById(groupId, current) { groupId_, groupName, groupNo, openimGroupId, portrait,
      notice, noticeTop, configMember, configInvite, configSpeak, configTitle, configAudit,
      configMedia, configAssign, configNickname, configPacket, configAmount, configScan,
      configReceive, configReceiveWhitelist, privacyNo, privacyScan, privacyName,
      canViewBusinessCard, configPacketDelay, configPacketDelayMinutes, configReward,
      configRewardAmount, configRewardUserNo, configRecall, current_, memberTop, memberDisturb,
      memberType, memberSpeak, memberWhite, memberRemark, memberSize, memberTotal, maxMembers,
      ownerIsVip, isPrettyNumber, isBanned, riskLevel ->
    Chat_group(
      groupId_,
      groupName,
      groupNo,
      openimGroupId,
      portrait,
      notice,
      noticeTop,
      configMember,
      configInvite,
      configSpeak,
      configTitle,
      configAudit,
      configMedia,
      configAssign,
      configNickname,
      configPacket,
      configAmount,
      configScan,
      configReceive,
      configReceiveWhitelist,
      privacyNo,
      privacyScan,
      privacyName,
      canViewBusinessCard,
      configPacketDelay,
      configPacketDelayMinutes,
      configReward,
      configRewardAmount,
      configRewardUserNo,
      configRecall,
      current_,
      memberTop,
      memberDisturb,
      memberType,
      memberSpeak,
      memberWhite,
      memberRemark,
      memberSize,
      memberTotal,
      maxMembers,
      ownerIsVip,
      isPrettyNumber,
      isBanned,
      riskLevel
    )
  }

  /**
   * Finds groups by openimGroupId within current. A null openimGroupId makes
   * SelectGroupByOpenIMIdQuery emit openimGroupId IS ? with NULL bound. So passing null returns
   * every group under that current whose openimGroupId is NULL, rather than nothing.
   */
  public fun <T : Any> selectGroupByOpenIMId(openimGroupId: String?, current: String, mapper: (
    groupId: String,
    groupName: String?,
    groupNo: String?,
    openimGroupId: String?,
    portrait: String?,
    notice: String?,
    noticeTop: String?,
    configMember: String?,
    configInvite: String?,
    configSpeak: String?,
    configTitle: String?,
    configAudit: String?,
    configMedia: String?,
    configAssign: String?,
    configNickname: String?,
    configPacket: String?,
    configAmount: String?,
    configScan: String?,
    configReceive: String?,
    configReceiveWhitelist: String?,
    privacyNo: String?,
    privacyScan: String?,
    privacyName: String?,
    canViewBusinessCard: String?,
    configPacketDelay: String?,
    configPacketDelayMinutes: String?,
    configReward: String?,
    configRewardAmount: String?,
    configRewardUserNo: String?,
    configRecall: String?,
    current: String,
    memberTop: String?,
    memberDisturb: String?,
    memberType: String?,
    memberSpeak: String?,
    memberWhite: String?,
    memberRemark: String?,
    memberSize: String?,
    memberTotal: String?,
    maxMembers: Long?,
    ownerIsVip: String?,
    isPrettyNumber: String?,
    isBanned: String?,
    riskLevel: String?,
  ) -> T): Query<T> = SelectGroupByOpenIMIdQuery(openimGroupId, current) {
      // The column indexes match selectAllGroups: index 30 is current, which must be non-null, and
      // index 39 is the nullable maxMembers.
      cursor ->
    mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getString(15),
        cursor.getString(16),
        cursor.getString(17),
        cursor.getString(18),
        cursor.getString(19),
        cursor.getString(20),
        cursor.getString(21),
        cursor.getString(22),
        cursor.getString(23),
        cursor.getString(24),
        cursor.getString(25),
        cursor.getString(26),
        cursor.getString(27),
        cursor.getString(28),
        cursor.getString(29),
        cursor.getString(30)!!,
        cursor.getString(31),
        cursor.getString(32),
        cursor.getString(33),
        cursor.getString(34),
        cursor.getString(35),
        cursor.getString(36),
        cursor.getString(37),
        cursor.getString(38),
        cursor.getLong(39),
        cursor.getString(40),
        cursor.getString(41),
        cursor.getString(42),
        cursor.getString(43)
    )
  }

  /**
   * Maps each row into Chat_group. openimGroupId_ holds the row's own value, which is null for
   * every returned row when the argument was null.
   */
  public fun selectGroupByOpenIMId(openimGroupId: String?, current: String): Query<Chat_group> =
      selectGroupByOpenIMId(openimGroupId, current) { groupId, groupName, groupNo,
      openimGroupId_, portrait, notice, noticeTop, configMember, configInvite, configSpeak,
      configTitle, configAudit, configMedia, configAssign, configNickname, configPacket,
      configAmount, configScan, configReceive, configReceiveWhitelist, privacyNo, privacyScan,
      privacyName, canViewBusinessCard, configPacketDelay, configPacketDelayMinutes,
      configReward, configRewardAmount, configRewardUserNo, configRecall, current_, memberTop,
      memberDisturb, memberType, memberSpeak, memberWhite, memberRemark, memberSize,
      memberTotal, maxMembers, ownerIsVip, isPrettyNumber, isBanned, riskLevel ->
    Chat_group(
      groupId,
      groupName,
      groupNo,
      openimGroupId_,
      portrait,
      notice,
      noticeTop,
      configMember,
      configInvite,
      configSpeak,
      configTitle,
      configAudit,
      configMedia,
      configAssign,
      configNickname,
      configPacket,
      configAmount,
      configScan,
      configReceive,
      configReceiveWhitelist,
      privacyNo,
      privacyScan,
      privacyName,
      canViewBusinessCard,
      configPacketDelay,
      configPacketDelayMinutes,
      configReward,
      configRewardAmount,
      configRewardUserNo,
      configRecall,
      current_,
      memberTop,
      memberDisturb,
      memberType,
      memberSpeak,
      memberWhite,
      memberRemark,
      memberSize,
      memberTotal,
      maxMembers,
      ownerIsVip,
      isPrettyNumber,
      isBanned,
      riskLevel
    )
  }

  /**
   * Reads the whole chat_robot table with no filter and no ORDER BY. The Query is built with the
   * library factory on the table name chat_robot, so insertOrReplaceRobot, deleteRobot and
   * deleteAllRobots all notify it. Only robotId is forced non-null.
   */
  public fun <T : Any> selectAllRobots(mapper: (
    robotId: String,
    nickname: String?,
    portrait: String?,
    menu: String?,
    top: String?,
    disturb: String?,
  ) -> T): Query<T> = Query(1014767846, arrayOf("chat_robot"), driver, "PaopaoDatabase.sq",
      "selectAllRobots", """SELECT chat_robot.robotId, chat_robot.nickname, chat_robot.portrait, chat_robot.menu, chat_robot.top, chat_robot.disturb FROM chat_robot""") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Builds Chat_robot positionally. top and disturb are passed through as the stored strings, with
   * no conversion.
   */
  public fun selectAllRobots(): Query<Chat_robot> = selectAllRobots { robotId, nickname, portrait,
      menu, top, disturb ->
    Chat_robot(
      robotId,
      nickname,
      portrait,
      menu,
      top,
      disturb
    )
  }

  /**
   * Reads every chat_config row, with no WHERE, ORDER BY or LIMIT. If the table holds several
   * rows, all are returned, and an empty table gives an empty result. All three columns are
   * nullable, and none is read with !!.
   */
  public fun <T : Any> selectConfig(mapper: (
    audio: String?,
    notice: String?,
    personalizedPush: String?,
  ) -> T): Query<T> = Query(-1720789978, arrayOf("chat_config"), driver, "PaopaoDatabase.sq",
      "selectConfig", """SELECT chat_config.audio, chat_config.notice, chat_config.personalizedPush FROM chat_config""") {
      cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  /**
   * Wraps the three nullable values in Chat_config, in column order.
   */
  public fun selectConfig(): Query<Chat_config> = selectConfig { audio, notice, personalizedPush ->
    Chat_config(
      audio,
      notice,
      personalizedPush
    )
  }

  /**
   * Reads every phone with its token, in no defined order. phone is forced non-null with !!, and
   * token may be null.
   */
  public fun <T : Any> selectAllPhones(mapper: (phone: String, token: String?) -> T): Query<T> =
      Query(951430754, arrayOf("chat_phone"), driver, "PaopaoDatabase.sq", "selectAllPhones",
      """SELECT chat_phone.phone, chat_phone.token FROM chat_phone""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * Builds Chat_phone from phone and token. The token is returned exactly as stored.
   */
  public fun selectAllPhones(): Query<Chat_phone> = selectAllPhones { phone, token ->
    Chat_phone(
      phone,
      token
    )
  }

  /**
   * Reads conversation_group rows for current, sorted by sortOrder ascending. sortOrder is a
   * nullable Long, so rows with NULL sortOrder come first, and equal values have no defined order.
   * groupId and current are forced non-null.
   */
  public fun <T : Any> selectAllConvGroups(current: String, mapper: (
    groupId: String,
    groupName: String?,
    sortOrder: Long?,
    createTime: String?,
    current: String,
  ) -> T): Query<T> = SelectAllConvGroupsQuery(current) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4)!!
    )
  }

  /**
   * Builds Conversation_group in SELECT order. current_ is renamed only to avoid shadowing the
   * argument.
   */
  public fun selectAllConvGroups(current: String): Query<Conversation_group> =
      selectAllConvGroups(current) { groupId, groupName, sortOrder, createTime, current_ ->
    Conversation_group(
      groupId,
      groupName,
      sortOrder,
      createTime,
      current_
    )
  }

  /**
   * Reads broadcasts for current, newest receive_time first. All eight columns are read with !!,
   * so a NULL anywhere, including cover or detail_url, throws NullPointerException during mapping.
   */
  public fun <T : Any> selectAllBroadcasts(current: String, mapper: (
    id: String,
    title: String,
    subtitle: String,
    cover: String,
    detail_url: String,
    created_at: String,
    receive_time: Long,
    current: String,
  ) -> T): Query<T> = SelectAllBroadcastsQuery(current) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Builds SystemBroadcast positionally. created_at is kept as a string, and only the Long
   * receive_time determines the order.
   */
  public fun selectAllBroadcasts(current: String): Query<SystemBroadcast> =
      selectAllBroadcasts(current) { id, title, subtitle, cover, detail_url, created_at,
      receive_time, current_ ->
    SystemBroadcast(
      id,
      title,
      subtitle,
      cover,
      detail_url,
      created_at,
      receive_time,
      current_
    )
  }

  /**
   * Writes one draft with INSERT OR REPLACE. When the new row conflicts with an existing row on a
   * unique key, SQLite deletes the old row and inserts the new one, so saving again overwrites
   * instead of failing.
   */
  public fun insertOrReplaceDraft(
    conversation_id: String,
    draft_text: String,
    updated_at: Long,
  ) {
    // trimMargin removes each line's leading whitespace up to and including the | marker, so the
    // driver receives plain SQL. The count 3 must equal both the number of placeholders and the
    // number of binds below.
    driver.execute(-900499279,
        """INSERT OR REPLACE INTO DraftEntity(conversation_id, draft_text, updated_at)
        |VALUES (?, ?, ?)""".trimMargin(), 3) {
          // Bind indexes are 0-based and follow the column list: 0 is conversation_id, 1 is
          // draft_text and 2 is updated_at.
          bindString(0, conversation_id)
          bindString(1, draft_text)
          bindLong(2, updated_at)
        }
    // Runs only after execute returns. If the statement throws, no listener is notified. Otherwise
    // selectAllDrafts and selectDraftByConversationId queries re-run.
    notifyQueries(-900499279) { emit ->
      emit("DraftEntity")
    }
  }

  /**
   * Removes drafts with the given conversation_id. Matching zero rows is not an error, and the
   * DraftEntity notification still fires.
   */
  public fun deleteDraft(conversation_id: String) {
    driver.execute(1240613102, """DELETE FROM DraftEntity WHERE conversation_id = ?""", 1) {
          bindString(0, conversation_id)
        }
    notifyQueries(1240613102) { emit ->
      emit("DraftEntity")
    }
  }

  public fun deleteAllDrafts() {
    // Has no parameters, hence the count 0 and no binder block.
    driver.execute(1942551744, """DELETE FROM DraftEntity""", 0)
    notifyQueries(1942551744) { emit ->
      emit("DraftEntity")
    }
  }

  /**
   * Writes a whole ConversationCache row. On conflict the row is replaced, so every column is
   * overwritten. Values meant to stay the same, such as is_pinned or unread_count, must be passed
   * in with their present values.
   */
  public fun insertOrReplaceConversation(
    conversation_id: String,
    show_name: String,
    face_url: String,
    latest_msg: String,
    latest_msg_time: Long,
    unread_count: Long,
    is_pinned: Long,
    sync_time: Long,
  ) {
    // trimMargin also drops the blank first and last lines of this literal, leaving only the
    // INSERT text. The count 8 matches the eight binds.
    driver.execute(164023155,
        """
        |INSERT OR REPLACE INTO ConversationCache(
        |    conversation_id, show_name, face_url, latest_msg, latest_msg_time, unread_count, is_pinned, sync_time
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Indexes 0 to 3 bind strings, and indexes 4 to 7 bind Longs from latest_msg_time
          // onward, following the column list.
          bindString(0, conversation_id)
          bindString(1, show_name)
          bindString(2, face_url)
          bindString(3, latest_msg)
          bindLong(4, latest_msg_time)
          bindLong(5, unread_count)
          bindLong(6, is_pinned)
          bindLong(7, sync_time)
        }
    notifyQueries(164023155) { emit ->
      emit("ConversationCache")
    }
  }

  /**
   * Changes only unread_count for one conversation_id, leaving the rest of the row as stored. A
   * missing id updates no rows and still notifies ConversationCache listeners.
   */
  public fun updateUnreadCount(unread_count: Long, conversation_id: String) {
    // The SET value is bound at index 0, before the WHERE id at index 1, because binds follow
    // placeholder order in the text.
    driver.execute(1135479375, """UPDATE ConversationCache SET unread_count = ? WHERE conversation_id = ?""", 2) {
          bindLong(0, unread_count)
          bindString(1, conversation_id)
        }
    notifyQueries(1135479375) { emit ->
      emit("ConversationCache")
    }
  }

  /**
   * Changes only is_pinned, unlike insertOrReplaceConversation, which rewrites the whole row.
   * selectAllConversations sorts on is_pinned DESC, so a larger value moves the conversation
   * ahead; for example, 1 sorts before 0.
   */
  public fun updatePinStatus(is_pinned: Long, conversation_id: String) {
    driver.execute(-1998294698, """UPDATE ConversationCache SET is_pinned = ? WHERE conversation_id = ?""", 2) {
          bindLong(0, is_pinned)
          bindString(1, conversation_id)
        }
    notifyQueries(-1998294698) { emit ->
      emit("ConversationCache")
    }
  }

  /**
   * Deletes by conversation_id alone. ConversationCache statements have no current filter, so the
   * row goes regardless of any current value elsewhere.
   */
  public fun deleteConversation(conversation_id: String) {
    driver.execute(136230038, """DELETE FROM ConversationCache WHERE conversation_id = ?""", 1) {
          bindString(0, conversation_id)
        }
    notifyQueries(136230038) { emit ->
      emit("ConversationCache")
    }
  }

  public fun deleteAllConversations() {
    // Empties ConversationCache in one statement, with no binds.
    driver.execute(-226201918, """DELETE FROM ConversationCache""", 0)
    notifyQueries(-226201918) { emit ->
      emit("ConversationCache")
    }
  }

  /**
   * Stores cache_value under cache_key with INSERT OR REPLACE. A write that conflicts with an
   * existing unique key replaces that row, so the newest write and its updated_at win.
   */
  public fun insertOrReplaceCache(
    cache_key: String,
    cache_value: String,
    updated_at: Long,
  ) {
    driver.execute(-901927278,
        """INSERT OR REPLACE INTO KeyValueCache(cache_key, cache_value, updated_at)
        |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindString(0, cache_key)
          bindString(1, cache_value)
          bindLong(2, updated_at)
        }
    notifyQueries(-901927278) { emit ->
      emit("KeyValueCache")
    }
  }

  public fun deleteCache(cache_key: String) {
    // Removes entries whose cache_key equals the argument. A missing key is a no-op apart from the
    // notification.
    driver.execute(1239185103, """DELETE FROM KeyValueCache WHERE cache_key = ?""", 1) {
          bindString(0, cache_key)
        }
    notifyQueries(1239185103) { emit ->
      emit("KeyValueCache")
    }
  }

  public fun deleteAllCache() {
    // Clears every KeyValueCache row at once.
    driver.execute(-770049036, """DELETE FROM KeyValueCache""", 0)
    notifyQueries(-770049036) { emit ->
      emit("KeyValueCache")
    }
  }

  /**
   * Writes one chat_msg row. chatId and current are the only non-null parameters, and each
   * nullable argument passed as null binds SQL NULL.
   */
  public fun insertOrReplaceChatMsg(
    chatId: String,
    nickname: String?,
    portrait: String?,
    msgId: String?,
    msgType: String?,
    content: String?,
    chatTalk: String?,
    current: String,
    createTime: String?,
    source: String?,
    groupId: String?,
  ) {
    // Has 11 placeholders and 11 binds. The column list order here equals the SELECT order in
    // SelectAllChatMsgQuery, so insert and read positions line up.
    driver.execute(1030174745,
        """INSERT OR REPLACE INTO chat_msg(chatId, nickname, portrait, msgId, msgType, content, chatTalk, current, createTime, source, groupId)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 11) {
          bindString(0, chatId)
          bindString(1, nickname)
          bindString(2, portrait)
          bindString(3, msgId)
          bindString(4, msgType)
          bindString(5, content)
          bindString(6, chatTalk)
          bindString(7, current)
          bindString(8, createTime)
          bindString(9, source)
          bindString(10, groupId)
        }
    notifyQueries(1030174745) { emit ->
      emit("chat_msg")
    }
  }

  /**
   * Deletes by chatId and current together. A row with the same chatId but a different current is
   * kept.
   */
  public fun deleteChatMsg(chatId: String, current: String) {
    driver.execute(1349838102, """DELETE FROM chat_msg WHERE chatId = ? AND current = ?""", 2) {
          bindString(0, chatId)
          bindString(1, current)
        }
    notifyQueries(1349838102) { emit ->
      emit("chat_msg")
    }
  }

  public fun deleteAllChatMsgByUser(current: String) {
    // Removes every chat_msg row for this current. Rows under other current values stay.
    driver.execute(377233821, """DELETE FROM chat_msg WHERE current = ?""", 1) {
          bindString(0, current)
        }
    notifyQueries(377233821) { emit ->
      emit("chat_msg")
    }
  }

  /**
   * Overwrites nickname, portrait, content and source on rows matching chatId and current. Passing
   * null for any of them stores NULL rather than keeping the old value. msgId, msgType, chatTalk,
   * createTime and groupId are left as they were.
   */
  public fun updateChatMsg(
    nickname: String?,
    portrait: String?,
    content: String?,
    source: String?,
    chatId: String,
    current: String,
  ) {
    // The four SET values are bound before the two WHERE values: indexes 0 to 3 are the new
    // values, and 4 and 5 are chatId and current.
    driver.execute(58659896,
        """UPDATE chat_msg SET nickname = ?, portrait = ?, content = ?, source = ? WHERE chatId = ? AND current = ?""",
        6) {
          bindString(0, nickname)
          bindString(1, portrait)
          bindString(2, content)
          bindString(3, source)
          bindString(4, chatId)
          bindString(5, current)
        }
    notifyQueries(58659896) { emit ->
      emit("chat_msg")
    }
  }

  /**
   * Writes one chat_his row of seventeen columns. msgId and current are required, and every other
   * column may be null.
   */
  public fun insertOrReplaceChatHis(
    msgId: String,
    syncId: String?,
    chatId: String?,
    current: String,
    portrait: String?,
    nickname: String?,
    source: String?,
    msgType: String?,
    content: String?,
    chatTalk: String?,
    createTime: String?,
    status: String?,
    badger: String?,
    requestId: String?,
    readStatus: String?,
    readTime: String?,
    readUserIds: String?,
  ) {
    // Has 17 placeholders and 17 binds. The column order equals the SELECT order in
    // SelectAllChatHisQuery.
    driver.execute(1030169642,
        """INSERT OR REPLACE INTO chat_his(msgId, syncId, chatId, current, portrait, nickname, source, msgType, content, chatTalk, createTime, status, badger, requestId, readStatus, readTime, readUserIds)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 17) {
          bindString(0, msgId)
          bindString(1, syncId)
          bindString(2, chatId)
          bindString(3, current)
          bindString(4, portrait)
          bindString(5, nickname)
          bindString(6, source)
          bindString(7, msgType)
          bindString(8, content)
          bindString(9, chatTalk)
          bindString(10, createTime)
          bindString(11, status)
          bindString(12, badger)
          bindString(13, requestId)
          bindString(14, readStatus)
          bindString(15, readTime)
          bindString(16, readUserIds)
        }
    notifyQueries(1030169642) { emit ->
      emit("chat_his")
    }
  }

  /**
   * Deletes history for chatId and current. As in SelectAllChatHisQuery, a null chatId switches
   * the SQL to chatId IS ?, so null deletes rows whose chatId is NULL. With =, binding NULL would
   * delete no rows.
   */
  public fun deleteChatHis(chatId: String?, current: String) {
    // Passes null as the statement identifier, because the SQL text takes two forms depending on
    // chatId.
    driver.execute(null, """DELETE FROM chat_his WHERE chatId ${ if (chatId == null) "IS" else "=" } ? AND current = ?""", 2) {
          // chatId is bound first here, because this WHERE clause names chatId before current.
          bindString(0, chatId)
          bindString(1, current)
        }
    // The number given to notifyQueries keys this write's notification within a transaction.
    // Listeners are reached through the emitted table name chat_his.
    notifyQueries(1349832999) { emit ->
      emit("chat_his")
    }
  }

  public fun deleteAllChatHisByUser(current: String) {
    // Removes every chat_his row for this current, across all chatId values, including NULL.
    driver.execute(-1658520338, """DELETE FROM chat_his WHERE current = ?""", 1) {
          bindString(0, current)
        }
    notifyQueries(-1658520338) { emit ->
      emit("chat_his")
    }
  }

  /**
   * Writes one chat_friend row. The eight Long values from isSystem to isPrettyNumber are
   * non-null, so the caller must supply them, and current comes last.
   */
  public fun insertOrReplaceFriend(
    userId: String,
    groupId: String?,
    portrait: String?,
    nickname: String?,
    userNo: String?,
    remark: String?,
    gender: String?,
    intro: String?,
    top: String?,
    disturb: String?,
    black: String?,
    friendType: String?,
    friendSource: String?,
    isSystem: Long,
    allowReceiveMsg: Long,
    vipLevel: Long,
    isVip: Long,
    vipExpired: Long,
    vipCurrentExp: Long,
    vipNextExp: Long,
    isPrettyNumber: Long,
    riskLevel: String?,
    current: String,
  ) {
    // Has 23 placeholders. The binds change from bindString to bindLong at index 13 and back to
    // bindString at index 21 for riskLevel, following the parameter types.
    driver.execute(-2088178290,
        """INSERT OR REPLACE INTO chat_friend(userId, groupId, portrait, nickname, userNo, remark, gender, intro, top, disturb, black, friendType, friendSource, isSystem, allowReceiveMsg, vipLevel, isVip, vipExpired, vipCurrentExp, vipNextExp, isPrettyNumber, riskLevel, current)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 23) {
          bindString(0, userId)
          bindString(1, groupId)
          bindString(2, portrait)
          bindString(3, nickname)
          bindString(4, userNo)
          bindString(5, remark)
          bindString(6, gender)
          bindString(7, intro)
          bindString(8, top)
          bindString(9, disturb)
          bindString(10, black)
          bindString(11, friendType)
          bindString(12, friendSource)
          bindLong(13, isSystem)
          bindLong(14, allowReceiveMsg)
          bindLong(15, vipLevel)
          bindLong(16, isVip)
          bindLong(17, vipExpired)
          bindLong(18, vipCurrentExp)
          bindLong(19, vipNextExp)
          bindLong(20, isPrettyNumber)
          bindString(21, riskLevel)
          bindString(22, current)
        }
    notifyQueries(-2088178290) { emit ->
      emit("chat_friend")
    }
  }

  public fun deleteFriend(userId: String, current: String) {
    // Deletes one friend scoped by current. The same userId under another current value is kept.
    driver.execute(-138203919, """DELETE FROM chat_friend WHERE userId = ? AND current = ?""", 2) {
          bindString(0, userId)
          bindString(1, current)
        }
    notifyQueries(-138203919) { emit ->
      emit("chat_friend")
    }
  }

  public fun deleteAllFriendsByUser(current: String) {
    // Clears every friend row for this current.
    driver.execute(121181481, """DELETE FROM chat_friend WHERE current = ?""", 1) {
          bindString(0, current)
        }
    notifyQueries(121181481) { emit ->
      emit("chat_friend")
    }
  }

  /**
   * Writes one chat_group row of 44 columns. Every setting is a nullable string except maxMembers,
   * which is a nullable Long.
   */
  public fun insertOrReplaceGroup(
    groupId: String,
    groupName: String?,
    groupNo: String?,
    openimGroupId: String?,
    portrait: String?,
    notice: String?,
    noticeTop: String?,
    configMember: String?,
    configInvite: String?,
    configSpeak: String?,
    configTitle: String?,
    configAudit: String?,
    configMedia: String?,
    configAssign: String?,
    configNickname: String?,
    configPacket: String?,
    configAmount: String?,
    configScan: String?,
    configReceive: String?,
    configReceiveWhitelist: String?,
    privacyNo: String?,
    privacyScan: String?,
    privacyName: String?,
    canViewBusinessCard: String?,
    configPacketDelay: String?,
    configPacketDelayMinutes: String?,
    configReward: String?,
    configRewardAmount: String?,
    configRewardUserNo: String?,
    configRecall: String?,
    current: String,
    memberTop: String?,
    memberDisturb: String?,
    memberType: String?,
    memberSpeak: String?,
    memberWhite: String?,
    memberRemark: String?,
    memberSize: String?,
    memberTotal: String?,
    maxMembers: Long?,
    ownerIsVip: String?,
    isPrettyNumber: String?,
    isBanned: String?,
    riskLevel: String?,
  ) {
    // Has 44 placeholders and 44 binds. current is bound at index 30, mid-list, matching its
    // position in the column list and in all three group SELECTs.
    driver.execute(-897714801,
        """INSERT OR REPLACE INTO chat_group(groupId, groupName, groupNo, openimGroupId, portrait, notice, noticeTop, configMember, configInvite, configSpeak, configTitle, configAudit, configMedia, configAssign, configNickname, configPacket, configAmount, configScan, configReceive, configReceiveWhitelist, privacyNo, privacyScan, privacyName, canViewBusinessCard, configPacketDelay, configPacketDelayMinutes, configReward, configRewardAmount, configRewardUserNo, configRecall, current, memberTop, memberDisturb, memberType, memberSpeak, memberWhite, memberRemark, memberSize, memberTotal, maxMembers, ownerIsVip, isPrettyNumber, isBanned, riskLevel)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 44) {
          bindString(0, groupId)
          bindString(1, groupName)
          bindString(2, groupNo)
          bindString(3, openimGroupId)
          bindString(4, portrait)
          bindString(5, notice)
          bindString(6, noticeTop)
          bindString(7, configMember)
          bindString(8, configInvite)
          bindString(9, configSpeak)
          bindString(10, configTitle)
          bindString(11, configAudit)
          bindString(12, configMedia)
          bindString(13, configAssign)
          bindString(14, configNickname)
          bindString(15, configPacket)
          bindString(16, configAmount)
          bindString(17, configScan)
          bindString(18, configReceive)
          bindString(19, configReceiveWhitelist)
          bindString(20, privacyNo)
          bindString(21, privacyScan)
          bindString(22, privacyName)
          bindString(23, canViewBusinessCard)
          bindString(24, configPacketDelay)
          bindString(25, configPacketDelayMinutes)
          bindString(26, configReward)
          bindString(27, configRewardAmount)
          bindString(28, configRewardUserNo)
          bindString(29, configRecall)
          bindString(30, current)
          bindString(31, memberTop)
          bindString(32, memberDisturb)
          bindString(33, memberType)
          bindString(34, memberSpeak)
          bindString(35, memberWhite)
          bindString(36, memberRemark)
          bindString(37, memberSize)
          bindString(38, memberTotal)
          // bindLong takes a Long? here, so a null maxMembers is stored as SQL NULL. The readers
          // return it as null because they read index 39 without !!.
          bindLong(39, maxMembers)
          bindString(40, ownerIsVip)
          bindString(41, isPrettyNumber)
          bindString(42, isBanned)
          bindString(43, riskLevel)
        }
    notifyQueries(-897714801) { emit ->
      emit("chat_group")
    }
  }

  public fun deleteGroup(groupId: String, current: String) {
    // Deletes by groupId and current together, so a group stored under another current value
    // remains.
    driver.execute(1243397580, """DELETE FROM chat_group WHERE groupId = ? AND current = ?""", 2) {
          bindString(0, groupId)
          bindString(1, current)
        }
    notifyQueries(1243397580) { emit ->
      emit("chat_group")
    }
  }

  public fun deleteAllGroupsByUser(current: String) {
    // Clears every chat_group row for this current.
    driver.execute(-942625020, """DELETE FROM chat_group WHERE current = ?""", 1) {
          bindString(0, current)
        }
    notifyQueries(-942625020) { emit ->
      emit("chat_group")
    }
  }

  /**
   * Writes one chat_robot row. robotId is the only non-null value, and the table has no current
   * column here.
   */
  public fun insertOrReplaceRobot(
    robotId: String,
    nickname: String?,
    portrait: String?,
    menu: String?,
    top: String?,
    disturb: String?,
  ) {
    driver.execute(-887658118,
        """INSERT OR REPLACE INTO chat_robot(robotId, nickname, portrait, menu, top, disturb)
        |VALUES (?, ?, ?, ?, ?, ?)""".trimMargin(), 6) {
          bindString(0, robotId)
          bindString(1, nickname)
          bindString(2, portrait)
          bindString(3, menu)
          bindString(4, top)
          bindString(5, disturb)
        }
    notifyQueries(-887658118) { emit ->
      emit("chat_robot")
    }
  }

  public fun deleteRobot(robotId: String) {
    // Removes robots with this robotId and notifies chat_robot listeners, such as selectAllRobots
    // queries.
    driver.execute(1253454263, """DELETE FROM chat_robot WHERE robotId = ?""", 1) {
          bindString(0, robotId)
        }
    notifyQueries(1253454263) { emit ->
      emit("chat_robot")
    }
  }

  public fun deleteAllRobots() {
    // Empties chat_robot completely.
    driver.execute(-1954339561, """DELETE FROM chat_robot""", 0)
    notifyQueries(-1954339561) { emit ->
      emit("chat_robot")
    }
  }

  /**
   * None of audio, notice or personalizedPush is a lookup key. OR REPLACE acts only on a
   * constraint conflict, so whether this call replaces a row or adds another depends on the
   * table's constraints.
   */
  public fun insertOrReplaceConfig(
    audio: String?,
    notice: String?,
    personalizedPush: String?,
  ) {
    driver.execute(2118280754,
        """INSERT OR REPLACE INTO chat_config(audio, notice, personalizedPush)
        |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindString(0, audio)
          bindString(1, notice)
          bindString(2, personalizedPush)
        }
    notifyQueries(2118280754) { emit ->
      emit("chat_config")
    }
  }

  public fun deleteAllConfig() {
    // Empties chat_config. selectConfig then returns an empty result.
    driver.execute(1911538960, """DELETE FROM chat_config""", 0)
    notifyQueries(1911538960) { emit ->
      emit("chat_config")
    }
  }

  /**
   * Stores a phone and its token with INSERT OR REPLACE. A null token binds SQL NULL.
   */
  public fun insertOrReplacePhone(phone: String, token: String?) {
    driver.execute(-889701250,
        """INSERT OR REPLACE INTO chat_phone(phone, token)
        |VALUES (?, ?)""".trimMargin(), 2) {
          bindString(0, phone)
          bindString(1, token)
        }
    notifyQueries(-889701250) { emit ->
      emit("chat_phone")
    }
  }

  public fun deletePhone(phone: String) {
    // Deletes by phone. Matching zero rows is not an error.
    driver.execute(1251411131, """DELETE FROM chat_phone WHERE phone = ?""", 1) {
          bindString(0, phone)
        }
    notifyQueries(1251411131) { emit ->
      emit("chat_phone")
    }
  }

  /**
   * Writes one conversation_group row. sortOrder may be null, and such rows sort first in
   * selectAllConvGroups.
   */
  public fun insertOrReplaceConvGroup(
    groupId: String,
    groupName: String?,
    sortOrder: Long?,
    createTime: String?,
    current: String,
  ) {
    driver.execute(174567099,
        """INSERT OR REPLACE INTO conversation_group(groupId, groupName, sortOrder, createTime, current)
        |VALUES (?, ?, ?, ?, ?)""".trimMargin(), 5) {
          bindString(0, groupId)
          bindString(1, groupName)
          // bindLong takes a nullable value here, so a null sortOrder becomes SQL NULL.
          bindLong(2, sortOrder)
          bindString(3, createTime)
          bindString(4, current)
        }
    notifyQueries(174567099) { emit ->
      emit("conversation_group")
    }
  }

  public fun deleteConvGroup(groupId: String, current: String) {
    // Deletes by groupId and current together.
    driver.execute(-1866592136, """DELETE FROM conversation_group WHERE groupId = ? AND current = ?""",
        2) {
          bindString(0, groupId)
          bindString(1, current)
        }
    notifyQueries(-1866592136) { emit ->
      emit("conversation_group")
    }
  }

  public fun deleteAllConvGroupsByUser(current: String) {
    // Clears every conversation_group row for this current.
    driver.execute(66399576, """DELETE FROM conversation_group WHERE current = ?""", 1) {
          bindString(0, current)
        }
    notifyQueries(66399576) { emit ->
      emit("conversation_group")
    }
  }

  /**
   * Writes one SystemBroadcast row. Every parameter is non-null, which matches the reader's use of
   * !! on all eight columns.
   */
  public fun insertOrReplaceBroadcast(
    id: String,
    title: String,
    subtitle: String,
    cover: String,
    detail_url: String,
    created_at: String,
    receive_time: Long,
    current: String,
  ) {
    driver.execute(-1066868783,
        """INSERT OR REPLACE INTO SystemBroadcast(id, title, subtitle, cover, detail_url, created_at, receive_time, current)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 8) {
          bindString(0, id)
          bindString(1, title)
          bindString(2, subtitle)
          bindString(3, cover)
          bindString(4, detail_url)
          bindString(5, created_at)
          bindLong(6, receive_time)
          bindString(7, current)
        }
    notifyQueries(-1066868783) { emit ->
      emit("SystemBroadcast")
    }
  }

  public fun deleteBroadcastById(id: String, current: String) {
    // Removes one broadcast by id, scoped by current.
    driver.execute(1797757568, """DELETE FROM SystemBroadcast WHERE id = ? AND current = ?""", 2) {
          bindString(0, id)
          bindString(1, current)
        }
    notifyQueries(1797757568) { emit ->
      emit("SystemBroadcast")
    }
  }

  public fun deleteAllBroadcastsByUser(current: String) {
    // Clears every broadcast for this current.
    driver.execute(-1044072574, """DELETE FROM SystemBroadcast WHERE current = ?""", 1) {
          bindString(0, current)
        }
    notifyQueries(-1044072574) { emit ->
      emit("SystemBroadcast")
    }
  }

  /**
   * Holds the current filter for selectAllBroadcasts. The constructor's mapper turns a row into T,
   * while execute receives the library's cursor-walking mapper. Because the class is inner, it
   * reaches the outer driver.
   */
  private inner class SelectAllBroadcastsQuery<out T : Any>(
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the SystemBroadcast key, the same name the broadcast writes emit, so those
     * writes reach this query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("SystemBroadcast", listener = listener)
    }

    /**
     * Must use the same table key as addListener. Otherwise the listener would stay registered
     * with the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("SystemBroadcast", listener = listener)
    }

    /**
     * Runs the SELECT on each call, binding current at index 0. Results come in receive_time DESC
     * order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(740447983, """SELECT SystemBroadcast.id, SystemBroadcast.title, SystemBroadcast.subtitle, SystemBroadcast.cover, SystemBroadcast.detail_url, SystemBroadcast.created_at, SystemBroadcast.receive_time, SystemBroadcast.current FROM SystemBroadcast WHERE current = ? ORDER BY receive_time DESC""", mapper, 1) {
      bindString(0, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectAllBroadcasts"
  }

  /**
   * Carries current and the nullable chatId. Both are fixed at construction, so reading a
   * different chat needs a new Query object.
   */
  private inner class SelectAllChatHisQuery<out T : Any>(
    public val current: String,
    public val chatId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_his", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_his", listener = listener)
    }

    /**
     * Uses a null identifier because the text depends on chatId. current is bound at 0 and chatId
     * at 1, the reverse of deleteChatHis, because each follows its own WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT chat_his.msgId, chat_his.syncId, chat_his.chatId, chat_his.current, chat_his.portrait, chat_his.nickname, chat_his.source, chat_his.msgType, chat_his.content, chat_his.chatTalk, chat_his.createTime, chat_his.status, chat_his.badger, chat_his.requestId, chat_his.readStatus, chat_his.readTime, chat_his.readUserIds FROM chat_his WHERE current = ? AND chatId ${ if (chatId == null) "IS" else "=" } ? ORDER BY createTime""", mapper, 2) {
      bindString(0, current)
      bindString(1, chatId)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectAllChatHis"
  }

  /**
   * Holds the current filter for selectAllChatMsg and listens on chat_msg, so
   * insertOrReplaceChatMsg, updateChatMsg and both deletes notify it.
   */
  private inner class SelectAllChatMsgQuery<out T : Any>(
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_msg", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_msg", listener = listener)
    }

    /**
     * Binds current at index 0, with rows in ascending createTime order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(764162828, """SELECT chat_msg.chatId, chat_msg.nickname, chat_msg.portrait, chat_msg.msgId, chat_msg.msgType, chat_msg.content, chat_msg.chatTalk, chat_msg.current, chat_msg.createTime, chat_msg.source, chat_msg.groupId FROM chat_msg WHERE current = ? ORDER BY createTime""", mapper, 1) {
      bindString(0, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectAllChatMsg"
  }

  /**
   * Holds the current filter for selectAllConvGroups and listens on conversation_group.
   */
  private inner class SelectAllConvGroupsQuery<out T : Any>(
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conversation_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conversation_group", listener = listener)
    }

    /**
     * Binds current at index 0 and sorts by sortOrder ascending, so NULL sortOrder rows come
     * first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(570254661, """SELECT conversation_group.groupId, conversation_group.groupName, conversation_group.sortOrder, conversation_group.createTime, conversation_group.current FROM conversation_group WHERE current = ? ORDER BY sortOrder""", mapper, 1) {
      bindString(0, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectAllConvGroups"
  }

  /**
   * Holds the current filter for selectAllFriends and listens on chat_friend.
   */
  private inner class SelectAllFriendsQuery<out T : Any>(
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_friend", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_friend", listener = listener)
    }

    /**
     * Binds current only. There is no ORDER BY, so row order is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-575029352, """SELECT chat_friend.userId, chat_friend.groupId, chat_friend.portrait, chat_friend.nickname, chat_friend.userNo, chat_friend.remark, chat_friend.gender, chat_friend.intro, chat_friend.top, chat_friend.disturb, chat_friend.black, chat_friend.friendType, chat_friend.friendSource, chat_friend.isSystem, chat_friend.allowReceiveMsg, chat_friend.vipLevel, chat_friend.isVip, chat_friend.vipExpired, chat_friend.vipCurrentExp, chat_friend.vipNextExp, chat_friend.isPrettyNumber, chat_friend.riskLevel, chat_friend.current FROM chat_friend WHERE current = ?""",
            mapper, 1) {
      bindString(0, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectAllFriends"
  }

  /**
   * Holds the current filter for selectAllGroups and listens on chat_group, like the other two
   * group queries.
   */
  private inner class SelectAllGroupsQuery<out T : Any>(
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_group", listener = listener)
    }

    /**
     * Binds current at index 0. The 44 selected columns must stay in the same order as the mapper
     * indexes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(703010673, """SELECT chat_group.groupId, chat_group.groupName, chat_group.groupNo, chat_group.openimGroupId, chat_group.portrait, chat_group.notice, chat_group.noticeTop, chat_group.configMember, chat_group.configInvite, chat_group.configSpeak, chat_group.configTitle, chat_group.configAudit, chat_group.configMedia, chat_group.configAssign, chat_group.configNickname, chat_group.configPacket, chat_group.configAmount, chat_group.configScan, chat_group.configReceive, chat_group.configReceiveWhitelist, chat_group.privacyNo, chat_group.privacyScan, chat_group.privacyName, chat_group.canViewBusinessCard, chat_group.configPacketDelay, chat_group.configPacketDelayMinutes, chat_group.configReward, chat_group.configRewardAmount, chat_group.configRewardUserNo, chat_group.configRecall, chat_group.current, chat_group.memberTop, chat_group.memberDisturb, chat_group.memberType, chat_group.memberSpeak, chat_group.memberWhite, chat_group.memberRemark, chat_group.memberSize, chat_group.memberTotal, chat_group.maxMembers, chat_group.ownerIsVip, chat_group.isPrettyNumber, chat_group.isBanned, chat_group.riskLevel FROM chat_group WHERE current = ?""",
            mapper, 1) {
      bindString(0, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectAllGroups"
  }

  /**
   * Holds cache_key for selectCacheByKey and listens on KeyValueCache, so any cache write, even to
   * another key, notifies it.
   */
  private inner class SelectCacheByKeyQuery<out T : Any>(
    public val cache_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("KeyValueCache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("KeyValueCache", listener = listener)
    }

    /**
     * Binds cache_key as the single parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1363597558, """SELECT KeyValueCache.cache_key, KeyValueCache.cache_value, KeyValueCache.updated_at FROM KeyValueCache WHERE cache_key = ?""",
            mapper, 1) {
      bindString(0, cache_key)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectCacheByKey"
  }

  /**
   * Holds conversation_id for selectConversationById and listens on the whole ConversationCache
   * table, not just one row.
   */
  private inner class SelectConversationByIdQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ConversationCache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ConversationCache", listener = listener)
    }

    /**
     * Binds conversation_id as the single parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1210070745, """SELECT ConversationCache.conversation_id, ConversationCache.show_name, ConversationCache.face_url, ConversationCache.latest_msg, ConversationCache.latest_msg_time, ConversationCache.unread_count, ConversationCache.is_pinned, ConversationCache.sync_time FROM ConversationCache WHERE conversation_id = ?""",
            mapper, 1) {
      bindString(0, conversation_id)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectConversationById"
  }

  /**
   * Holds conversation_id for selectDraftByConversationId and listens on DraftEntity.
   */
  private inner class SelectDraftByConversationIdQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DraftEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DraftEntity", listener = listener)
    }

    /**
     * Binds conversation_id as the single parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-329684078, """SELECT DraftEntity.conversation_id, DraftEntity.draft_text, DraftEntity.updated_at FROM DraftEntity WHERE conversation_id = ?""",
            mapper, 1) {
      bindString(0, conversation_id)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectDraftByConversationId"
  }

  /**
   * Holds userId and current for selectFriendById and listens on chat_friend.
   */
  private inner class SelectFriendByIdQuery<out T : Any>(
    public val userId: String,
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_friend", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_friend", listener = listener)
    }

    /**
     * Binds userId at 0 and current at 1, following the WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1171757684, """SELECT chat_friend.userId, chat_friend.groupId, chat_friend.portrait, chat_friend.nickname, chat_friend.userNo, chat_friend.remark, chat_friend.gender, chat_friend.intro, chat_friend.top, chat_friend.disturb, chat_friend.black, chat_friend.friendType, chat_friend.friendSource, chat_friend.isSystem, chat_friend.allowReceiveMsg, chat_friend.vipLevel, chat_friend.isVip, chat_friend.vipExpired, chat_friend.vipCurrentExp, chat_friend.vipNextExp, chat_friend.isPrettyNumber, chat_friend.riskLevel, chat_friend.current FROM chat_friend WHERE userId = ? AND current = ?""",
            mapper, 2) {
      bindString(0, userId)
      bindString(1, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectFriendById"
  }

  /**
   * Holds groupId and current for selectGroupById and listens on chat_group.
   */
  private inner class SelectGroupByIdQuery<out T : Any>(
    public val groupId: String,
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_group", listener = listener)
    }

    /**
     * Binds groupId at 0 and current at 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-3554419, """SELECT chat_group.groupId, chat_group.groupName, chat_group.groupNo, chat_group.openimGroupId, chat_group.portrait, chat_group.notice, chat_group.noticeTop, chat_group.configMember, chat_group.configInvite, chat_group.configSpeak, chat_group.configTitle, chat_group.configAudit, chat_group.configMedia, chat_group.configAssign, chat_group.configNickname, chat_group.configPacket, chat_group.configAmount, chat_group.configScan, chat_group.configReceive, chat_group.configReceiveWhitelist, chat_group.privacyNo, chat_group.privacyScan, chat_group.privacyName, chat_group.canViewBusinessCard, chat_group.configPacketDelay, chat_group.configPacketDelayMinutes, chat_group.configReward, chat_group.configRewardAmount, chat_group.configRewardUserNo, chat_group.configRecall, chat_group.current, chat_group.memberTop, chat_group.memberDisturb, chat_group.memberType, chat_group.memberSpeak, chat_group.memberWhite, chat_group.memberRemark, chat_group.memberSize, chat_group.memberTotal, chat_group.maxMembers, chat_group.ownerIsVip, chat_group.isPrettyNumber, chat_group.isBanned, chat_group.riskLevel FROM chat_group WHERE groupId = ? AND current = ?""",
            mapper, 2) {
      bindString(0, groupId)
      bindString(1, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectGroupById"
  }

  /**
   * Holds the nullable openimGroupId and current for selectGroupByOpenIMId.
   */
  private inner class SelectGroupByOpenIMIdQuery<out T : Any>(
    public val openimGroupId: String?,
    public val current: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_group", listener = listener)
    }

    /**
     * Uses a null identifier because the text switches between IS and = by whether openimGroupId
     * is null. openimGroupId is bound first, then current.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT chat_group.groupId, chat_group.groupName, chat_group.groupNo, chat_group.openimGroupId, chat_group.portrait, chat_group.notice, chat_group.noticeTop, chat_group.configMember, chat_group.configInvite, chat_group.configSpeak, chat_group.configTitle, chat_group.configAudit, chat_group.configMedia, chat_group.configAssign, chat_group.configNickname, chat_group.configPacket, chat_group.configAmount, chat_group.configScan, chat_group.configReceive, chat_group.configReceiveWhitelist, chat_group.privacyNo, chat_group.privacyScan, chat_group.privacyName, chat_group.canViewBusinessCard, chat_group.configPacketDelay, chat_group.configPacketDelayMinutes, chat_group.configReward, chat_group.configRewardAmount, chat_group.configRewardUserNo, chat_group.configRecall, chat_group.current, chat_group.memberTop, chat_group.memberDisturb, chat_group.memberType, chat_group.memberSpeak, chat_group.memberWhite, chat_group.memberRemark, chat_group.memberSize, chat_group.memberTotal, chat_group.maxMembers, chat_group.ownerIsVip, chat_group.isPrettyNumber, chat_group.isBanned, chat_group.riskLevel FROM chat_group WHERE openimGroupId ${ if (openimGroupId == null) "IS" else "=" } ? AND current = ?""",
            mapper, 2) {
      bindString(0, openimGroupId)
      bindString(1, current)
    }

    override fun toString(): String = "PaopaoDatabase.sq:selectGroupByOpenIMId"
  }
}
