/*
 * Models a decoded friend-check reply.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode as an empty id and false flags.
 */
@Serializable
data class CheckFriendResponse(
    @SerialName("user_id")
    val userId: String = "",
    @SerialName("is_friend")
    val isFriend: Boolean = false,
    @SerialName("is_blocked")
    val isBlocked: Boolean = false,
    val deleted: Boolean = false
)
