/*
 * One row of the ConversationCache table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class ConversationCache(
  public val conversation_id: String,
  public val show_name: String,
  public val face_url: String,
  public val latest_msg: String,
  public val latest_msg_time: Long,
  public val unread_count: Long,
  public val is_pinned: Long,
  public val sync_time: Long,
)
