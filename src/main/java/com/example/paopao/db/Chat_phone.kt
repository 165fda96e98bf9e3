/*
 * One row of the chat_phone table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class Chat_phone(
  public val phone: String,
  public val token: String?,
)
