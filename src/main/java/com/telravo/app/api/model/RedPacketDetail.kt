/*
 * Holds one red packet as decoded from snake_case JSON: sender, totals, claim progress and
 * receivers. Every field has a default, so keys missing from the payload decode to zero, empty or
 * null rather than failing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedPacketDetail(
    val id: Long = 0,
    @SerialName("sender_id") val senderId: Long = 0,
    @SerialName("sender_nickname") val senderNickname: String = "",
    @SerialName("sender_avatar") val senderAvatar: String = "",
    @SerialName("sender_user_no") val senderUserNo: String = "",
    @SerialName("sender_is_pretty_number") val senderIsPrettyNumber: Boolean = false,
    @SerialName("group_id") val groupId: Long? = null,
    val type: Int = 0,
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    val count: Int = 0,
    @SerialName("received_count") val receivedCount: Int = 0,
    val blessing: String = "",
    val status: Int = 0,
    val amount: Double = 0.0,
    @SerialName("create_time") val createTime: String = "",
    val receivers: List<RedPacketReceiver> = emptyList(),
) {
    /**
     * Re-sorted on every read: returns a new list ordered by createdAt, largest first, and leaves
     * receivers untouched. The sort is stable, so receivers with equal createdAt keep their
     * original order.
     */
    val receiversByClaimTime: List<RedPacketReceiver>
        get() = receivers.sortedByDescending { it.createdAt }
}
