/*
 * Holds one entry of a friend list as decoded from JSON: the relationship settings (remark,
 * source, and the top, black and disturb flags) together with the friend's profile and VIP
 * details.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendListItem(
    val id: Long = 0,
    @SerialName("current_id") val currentId: Long = 0,
    @SerialName("user_id") val userId: String = "",
    @SerialName("group_id") val groupId: String = "",
    val remark: String = "",
    val source: String = "",
    val top: String = "N",
    val black: String = "N",
    val disturb: String = "N",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("update_time") val updateTime: String = "",
    val nickname: String = "",
    val portrait: String = "",
    @SerialName("user_no") val userNo: String = "",
    val gender: String = "",
    val intro: String = "",
    val vipLevel: Long = 0,
    val isVip: Boolean = false,
    val vipExpired: Boolean = false,
    val vipCurrentExp: Long = 0,
    val vipNextExp: Long = 0,
    val isPrettyNumber: Boolean = false,
    val riskLevel: String = "",
    @SerialName("allow_share_card") val allowShareCard: Boolean = true,
)
