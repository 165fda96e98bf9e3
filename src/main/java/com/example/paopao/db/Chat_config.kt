/*
 * One row of the chat_config table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class Chat_config(
  public val audio: String?,
  public val notice: String?,
  public val personalizedPush: String?,
)
