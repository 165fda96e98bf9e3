/*
 * Holds one receiver entry of a red packet decoded from JSON, mapping snake_case keys such as
 * user_id and is_best onto Kotlin properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys and fills them with zero, an
 * empty string or false.
 */
@Serializable
data class RedPacketReceiver(
    @SerialName("user_id") val userId: Long = 0,
    val nickname: String = "",
    @SerialName("user_no") val userNo: String = "",
    val avatar: String = "",
    val amount: Double = 0.0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("is_best") val isBest: Boolean = false,
    @SerialName("is_worst") val isWorst: Boolean = false,
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false,
)
