/*
 * Holds one user record decoded with kotlinx.serialization, carrying profile text, a mutual-follow
 * flag and VIP level and experience values.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FollowItem(
    @SerialName("user_id") val userId: Long = 0,
    val nickname: String = "",
    val portrait: String = "",
    @SerialName("user_no") val userNo: String = "",
    val gender: String = "",
    @SerialName("is_mutual") val isMutual: Boolean = false,
    @SerialName("create_time") val createTime: String = "",
    val intro: String = "",
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("vip_level") val vipLevel: Long = 0,
    @SerialName("vip_expired") val vipExpired: Boolean = false,
    @SerialName("vip_current_exp") val vipCurrentExp: Long = 0,
    @SerialName("vip_next_exp") val vipNextExp: Long = 0,
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false,
)
