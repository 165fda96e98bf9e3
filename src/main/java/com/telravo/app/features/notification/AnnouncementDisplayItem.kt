/*
 * Immutable data class of six strings and one Long key, with generated equality, hashing and copy.
 */
package com.telravo.app.features.notification

data class AnnouncementDisplayItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val cover: String,
    val detailUrl: String,
    val timeText: String,
    val sortKey: Long,
)
