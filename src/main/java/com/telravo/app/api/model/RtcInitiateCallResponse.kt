/*
 * Decoded reply to starting a call; every field has a default, so absent JSON keys still decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcInitiateCallResponse(
    val roomID: String = "",
    val token: String = "",
    val wsURL: String = "",
    val needAnswerAPI: Boolean = false,
    val skippedUsers: List<RtcSkippedUser> = emptyList(),
)
