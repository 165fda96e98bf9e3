/*
 * One row of the chat_his table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

/**
 * Every column is text, and only msgId and current are non-null, so readers must handle null for
 * the rest, including createTime and the read fields, which are stored as strings.
 */
public data class Chat_his(
  public val msgId: String,
  public val syncId: String?,
  public val chatId: String?,
  public val current: String,
  public val portrait: String?,
  public val nickname: String?,
  public val source: String?,
  public val msgType: String?,
  public val content: String?,
  public val chatTalk: String?,
  public val createTime: String?,
  public val status: String?,
  public val badger: String?,
  public val requestId: String?,
  public val readStatus: String?,
  public val readTime: String?,
  public val readUserIds: String?,
)
