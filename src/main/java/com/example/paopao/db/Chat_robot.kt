/*
 * One row of the chat_robot table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class Chat_robot(
  public val robotId: String,
  public val nickname: String?,
  public val portrait: String?,
  public val menu: String?,
  public val top: String?,
  public val disturb: String?,
)
