/*
 * One row of the KeyValueCache table, as SQLDelight generates it from PaopaoDatabase.sq.
 */
package com.example.paopao.db

public data class KeyValueCache(
  public val cache_key: String,
  public val cache_value: String,
  public val updated_at: Long,
)
