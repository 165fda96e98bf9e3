/*
 * Holds a user profile for circle features, decoded from JSON with kotlinx.serialization; every
 * field has a default, so an absent key decodes to an empty string, zero or false, except
 * allowFollow, which defaults to true.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CircleUser(
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_no") val userNo: String = "",
    val nickname: String = "",
    val portrait: String = "",
    @SerialName("is_vip") val isVip: Boolean = false,
    val vipLevel: Long = 0,
    val vipCurrentExp: Long = 0,
    val vipNextExp: Long = 0,
    val vipExpired: Boolean = false,
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false,
    @SerialName("allow_follow") val allowFollow: Boolean = true,
)
