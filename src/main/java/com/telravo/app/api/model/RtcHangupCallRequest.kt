/*
 * Serializable payload that names the room and the user for ending a call.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcHangupCallRequest(
    val roomID: String,
    val userID: String,
)
