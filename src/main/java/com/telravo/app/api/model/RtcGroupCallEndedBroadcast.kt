/*
 * Serializable payload for an ended group call; its empty-string defaults let absent keys decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcGroupCallEndedBroadcast(
    val roomID: String = "",
    val endedBy: String = "",
    val reason: String = ""
)
