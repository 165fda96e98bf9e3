/*
 * Holds one system broadcast's fields. All of them are non-null, and receive_time is stored as a
 * Long.
 */
package com.example.paopao.db

data class SystemBroadcast(
    val id: String,
    val title: String,
    val subtitle: String,
    val cover: String,
    val detail_url: String,
    val created_at: String,
    val receive_time: Long,
    val current: String
)
