/*
 * Serializable call-rejection body naming the room and user; the reason defaults to "decline".
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcRejectCallRequest(
    val roomID: String,
    val userID: String,
    val reason: String = "decline",
)
