/*
 * The chat database as SQLDelight generates it from PaopaoDatabase.sq: the PaopaoDatabase
 * interface with its Schema (handed to the driver, which runs create on a new file) and the
 * implementation that holds the one PaopaoDatabaseQueries. The tables follow the queries' SQL.
 */
package com.telravo.app.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.paopao.db.PaopaoDatabaseQueries

/**
 * Extends Transacter so callers can group calls on paopaoDatabaseQueries inside one transaction on
 * the same driver.
 */
public interface PaopaoDatabase : Transacter {
  public val paopaoDatabaseQueries: PaopaoDatabaseQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = PaopaoDatabaseImpl.Schema

    /**
     * Lets callers write PaopaoDatabase(driver) as if calling a constructor, while the
     * implementation class stays private.
     */
    public operator fun invoke(driver: SqlDriver): PaopaoDatabase = PaopaoDatabaseImpl(driver)
  }
}

private class PaopaoDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PaopaoDatabase {
  /**
   * A single queries object is built per database instance and shares the driver that the
   * transactions use.
   */
  override val paopaoDatabaseQueries: PaopaoDatabaseQueries = PaopaoDatabaseQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The schema is at version 1, and the driver compares this number against the file's stored
    // version.
    override val version: Long
      get() = 1

    // Runs each CREATE TABLE once on an empty database; none of them uses IF NOT EXISTS, so
    // running this on a file that already has these tables fails.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin strips everything up to the "|" on each line, and the trailing 0 means the
      // statement has no bind parameters.
      driver.execute(null, """
          |CREATE TABLE DraftEntity (
          |  conversation_id TEXT NOT NULL PRIMARY KEY,
          |  draft_text TEXT NOT NULL,
          |  updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One cached row per conversation_id; flags and counts such as is_pinned and unread_count
      // are stored as INTEGER and every column is NOT NULL.
      driver.execute(null, """
          |CREATE TABLE ConversationCache (
          |  conversation_id TEXT NOT NULL PRIMARY KEY,
          |  show_name TEXT NOT NULL,
          |  face_url TEXT NOT NULL,
          |  latest_msg TEXT NOT NULL,
          |  latest_msg_time INTEGER NOT NULL,
          |  unread_count INTEGER NOT NULL,
          |  is_pinned INTEGER NOT NULL,
          |  sync_time INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // A generic string store: writing an existing cache_key must replace that row, because the
      // key is unique.
      driver.execute(null, """
          |CREATE TABLE KeyValueCache (
          |  cache_key TEXT NOT NULL PRIMARY KEY,
          |  cache_value TEXT NOT NULL,
          |  updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The primary key pairs chatId with current, so the same chatId can have one row for each
      // distinct current value.
      driver.execute(null, """
          |CREATE TABLE chat_msg (
          |  chatId TEXT NOT NULL,
          |  nickname TEXT,
          |  portrait TEXT,
          |  msgId TEXT,
          |  msgType TEXT,
          |  content TEXT,
          |  chatTalk TEXT,
          |  current TEXT NOT NULL,
          |  createTime TEXT,
          |  source TEXT,
          |  groupId TEXT,
          |  PRIMARY KEY (chatId, current)
          |)
          """.trimMargin(), 0)
      // Keyed by msgId together with current; every column other than those two may be NULL, so
      // readers must handle missing values.
      driver.execute(null, """
          |CREATE TABLE chat_his (
          |  msgId TEXT NOT NULL,
          |  syncId TEXT,
          |  chatId TEXT,
          |  current TEXT NOT NULL,
          |  portrait TEXT,
          |  nickname TEXT,
          |  source TEXT,
          |  msgType TEXT,
          |  content TEXT,
          |  chatTalk TEXT,
          |  createTime TEXT,
          |  status TEXT,
          |  badger TEXT,
          |  requestId TEXT,
          |  readStatus TEXT,
          |  readTime TEXT,
          |  readUserIds TEXT,
          |  PRIMARY KEY (msgId, current)
          |)
          """.trimMargin(), 0)
      // The INTEGER flags and VIP numbers default to 0 (allowReceiveMsg to 1), so inserts may omit
      // them; the row is keyed by userId plus current.
      driver.execute(null, """
          |CREATE TABLE chat_friend (
          |  userId TEXT NOT NULL,
          |  groupId TEXT,
          |  portrait TEXT,
          |  nickname TEXT,
          |  userNo TEXT,
          |  remark TEXT,
          |  gender TEXT,
          |  intro TEXT,
          |  top TEXT,
          |  disturb TEXT,
          |  black TEXT,
          |  friendType TEXT,
          |  friendSource TEXT,
          |  isSystem INTEGER NOT NULL DEFAULT 0,
          |  allowReceiveMsg INTEGER NOT NULL DEFAULT 1,
          |  vipLevel INTEGER NOT NULL DEFAULT 0,
          |  isVip INTEGER NOT NULL DEFAULT 0,
          |  vipExpired INTEGER NOT NULL DEFAULT 0,
          |  vipCurrentExp INTEGER NOT NULL DEFAULT 0,
          |  vipNextExp INTEGER NOT NULL DEFAULT 0,
          |  isPrettyNumber INTEGER NOT NULL DEFAULT 0,
          |  riskLevel TEXT DEFAULT '',
          |  current TEXT NOT NULL,
          |  PRIMARY KEY (userId, current)
          |)
          """.trimMargin(), 0)
      // Most group settings are nullable TEXT; the few with defaults ('N', '0', '' or 0) get those
      // values when an insert leaves them out.
      driver.execute(null, """
          |CREATE TABLE chat_group (
          |  groupId TEXT NOT NULL,
          |  groupName TEXT,
          |  groupNo TEXT,
          |  openimGroupId TEXT DEFAULT '',
          |  portrait TEXT,
          |  notice TEXT,
          |  noticeTop TEXT,
          |  configMember TEXT,
          |  configInvite TEXT,
          |  configSpeak TEXT,
          |  configTitle TEXT,
          |  configAudit TEXT,
          |  configMedia TEXT,
          |  configAssign TEXT,
          |  configNickname TEXT,
          |  configPacket TEXT,
          |  configAmount TEXT,
          |  configScan TEXT,
          |  configReceive TEXT,
          |  configReceiveWhitelist TEXT DEFAULT 'N',
          |  privacyNo TEXT,
          |  privacyScan TEXT,
          |  privacyName TEXT,
          |  canViewBusinessCard TEXT,
          |  configPacketDelay TEXT,
          |  configPacketDelayMinutes TEXT DEFAULT '',
          |  configReward TEXT,
          |  configRewardAmount TEXT,
          |  configRewardUserNo TEXT,
          |  configRecall TEXT,
          |  current TEXT NOT NULL,
          |  memberTop TEXT,
          |  memberDisturb TEXT,
          |  memberType TEXT,
          |  memberSpeak TEXT,
          |  memberWhite TEXT,
          |  memberRemark TEXT,
          |  memberSize TEXT,
          |  memberTotal TEXT,
          |  maxMembers INTEGER DEFAULT 0,
          |  ownerIsVip TEXT DEFAULT '0',
          |  isPrettyNumber TEXT DEFAULT '0',
          |  isBanned TEXT DEFAULT '0',
          |  riskLevel TEXT DEFAULT '',
          |  PRIMARY KEY (groupId, current)
          |)
          """.trimMargin(), 0)
      // Keyed by robotId alone, with no current column, unlike the chat_* tables above.
      driver.execute(null, """
          |CREATE TABLE chat_robot (
          |  robotId TEXT NOT NULL PRIMARY KEY,
          |  nickname TEXT,
          |  portrait TEXT,
          |  menu TEXT,
          |  top TEXT,
          |  disturb TEXT
          |)
          """.trimMargin(), 0)
      // Has no primary key, so nothing in the schema limits how many rows it can hold.
      driver.execute(null, """
          |CREATE TABLE chat_config (
          |  audio TEXT,
          |  notice TEXT,
          |  personalizedPush TEXT
          |)
          """.trimMargin(), 0)
      // One row per phone; token may be NULL.
      driver.execute(null, """
          |CREATE TABLE chat_phone (
          |  phone TEXT NOT NULL PRIMARY KEY,
          |  token TEXT
          |)
          """.trimMargin(), 0)
      // Keyed by groupId plus current, with sortOrder left nullable.
      driver.execute(null, """
          |CREATE TABLE conversation_group (
          |  groupId TEXT NOT NULL,
          |  groupName TEXT,
          |  sortOrder INTEGER,
          |  createTime TEXT,
          |  current TEXT NOT NULL,
          |  PRIMARY KEY (groupId, current)
          |)
          """.trimMargin(), 0)
      // Every column except id and current has a NOT NULL default, so an insert only has to supply
      // the key.
      driver.execute(null, """
          |CREATE TABLE SystemBroadcast (
          |  id TEXT NOT NULL,
          |  title TEXT NOT NULL DEFAULT '',
          |  subtitle TEXT NOT NULL DEFAULT '',
          |  cover TEXT NOT NULL DEFAULT '',
          |  detail_url TEXT NOT NULL DEFAULT '',
          |  created_at TEXT NOT NULL DEFAULT '',
          |  receive_time INTEGER NOT NULL DEFAULT 0,
          |  current TEXT NOT NULL,
          |  PRIMARY KEY (id, current)
          |)
          """.trimMargin(), 0)
      // The result is returned only after all statements have run in the order shown.
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
