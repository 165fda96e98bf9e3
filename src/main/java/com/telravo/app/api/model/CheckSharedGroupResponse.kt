/*
 * Holds the server's reply on whether the current user shares a group with another user, decoded
 * by kotlinx.serialization from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty, false or zero.
 */
@Serializable
data class CheckSharedGroupResponse(
    @SerialName("user_id")       val userId: String = "",
    @SerialName("in_same_group") val inSameGroup: Boolean = false,
    @SerialName("group_count")   val groupCount: Int = 0,
    @SerialName("can_dm")        val canDm: Boolean = false,
    @SerialName("self_is_admin") val selfIsAdmin: Boolean = false,
    @SerialName("peer_is_admin") val peerIsAdmin: Boolean = false,
)
