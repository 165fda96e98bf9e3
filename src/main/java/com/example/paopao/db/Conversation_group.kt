/*
 * One row of the conversation_group table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class Conversation_group(
  public val groupId: String,
  public val groupName: String?,
  public val sortOrder: Long?,
  public val createTime: String?,
  public val current: String,
)
