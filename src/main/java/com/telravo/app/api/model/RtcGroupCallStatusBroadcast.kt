/*
 * Serializable payload for group-call status; defaults make every field optional, so missing keys
 * decode as empty or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcGroupCallStatusBroadcast(
    val roomID: String = "",
    val callType: String = "",
    val participantCount: Int = 0,
    val participants: List<String> = emptyList(),
    val initiatorID: String = ""
)
