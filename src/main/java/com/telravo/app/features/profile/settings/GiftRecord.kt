/*
 * File-private immutable value holding one gift entry's user, gift, value, time and direction
 * flag.
 */
package com.telravo.app.features.profile.settings

internal data class GiftRecord(
    val id: Long,
    val userName: String,
    val userIcon: String,
    val giftName: String,
    val giftValue: Long,
    val timestamp: String,
    val isSent: Boolean,
)
