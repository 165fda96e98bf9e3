/*
 * Describes one sent red packet decoded from JSON, with @SerialName mapping snake_case keys onto
 * the Kotlin properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to zero, an empty string, or a null groupId
 * instead of failing.
 */
@Serializable
data class RedPacketSentItem(
    val id: Long = 0,
    @SerialName("sender_id") val senderId: Long = 0,
    @SerialName("group_id") val groupId: Long? = null,
    val type: Int = 0,
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    val count: Int = 0,
    @SerialName("received_count") val receivedCount: Int = 0,
    val blessing: String = "",
    val status: Int = 0,
    @SerialName("create_time") val createTime: String = "",
)
