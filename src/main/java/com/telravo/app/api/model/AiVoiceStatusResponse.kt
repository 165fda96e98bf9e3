/*
 * Carries a session's active flag, identifiers, start time and durations for
 * kotlinx.serialization, mapping snake_case JSON keys to properties; a missing key decodes as
 * false, an empty string or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiVoiceStatusResponse(
    val active: Boolean = false,
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("room_id") val roomId: String = "",
    @SerialName("start_time") val startTime: String = "",
    @SerialName("elapsed_sec") val elapsedSec: Int = 0,
    @SerialName("max_duration_sec") val maxDurationSec: Int = 0,
)
