/*
 * One row of the DraftEntity table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class DraftEntity(
  public val conversation_id: String,
  public val draft_text: String,
  public val updated_at: Long,
)
