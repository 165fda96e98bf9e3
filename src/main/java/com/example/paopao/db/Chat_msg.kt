/*
 * One row of the chat_msg table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class Chat_msg(
  public val chatId: String,
  public val nickname: String?,
  public val portrait: String?,
  public val msgId: String?,
  public val msgType: String?,
  public val content: String?,
  public val chatTalk: String?,
  public val current: String,
  public val createTime: String?,
  public val source: String?,
  public val groupId: String?,
)
