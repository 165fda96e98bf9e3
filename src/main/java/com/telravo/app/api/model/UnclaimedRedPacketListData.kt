/*
 * Carries a decoded list of unclaimed red packets with a total count.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to an empty list and zero.
 */
@Serializable
data class UnclaimedRedPacketListData(
    val list: List<UnclaimedRedPacket> = emptyList(),
    val total: Int = 0,
)
